/*
 * Declares a public class with no declared members.
 */
package de.norlerex.dev.wfc.gui.dialogs;

public class OrderOverviewViewSelections {
}
