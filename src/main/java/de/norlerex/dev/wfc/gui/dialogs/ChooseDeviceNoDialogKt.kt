/*
 * Declares one top-level string constant, named as a tag for the device-number dialog.
 */
package de.norlerex.dev.wfc.gui.dialogs

const val CHOOSE_DEVICE_NO_DIALOG_TAG = "ChooseDeviceNoDialogTag"
