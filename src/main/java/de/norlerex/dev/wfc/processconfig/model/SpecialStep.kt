/*
 * Sealed base for step kinds such as SelectionStep.
 */
package de.norlerex.dev.wfc.processconfig.model

sealed class SpecialStep : Step()
