/*
 * Defines a shared string constant matching the free-order task dialog's class name.
 */
package de.norlerex.dev.wfc.gui.dialogs

const val FREE_ORDER_DIALOG_TAG = "FreeOrderTaskDialogFragment"
