/*
 * Empty final class in the model package, declaring no members.
 */
package de.norlerex.dev.wfc.model;

public final class Street$$ExternalSyntheticBackport0 {
}
