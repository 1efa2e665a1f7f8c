/*
 * Reads the device-number check settings from a binding map and the object stack, then fills the
 * given view with the label and the current device number. All of this happens in init, so the
 * finished object only exposes the resolved device, validate flag and regex.
 */
package de.norlerex.dev.wfc.gui.components.util

import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

class CheckDeviceNoDatabinding(
    data: DatabindingMap,
    stack: PcObjStack,
    view: CheckDeviceNoView
) {

    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_DATA = "data"
    private val DATABINDING_KEY_VALIDATE = "validate"
    private val DATABINDING_KEY_VALIDATION_REGEX = "validation_regex"

    public val device : Device
    private val label: String
    public val validate : Boolean
    public val validationRegex: String

    init {
        // Takes the most recent stack entry whose class simple name is exactly "Device"; a
        // subclass would not match, and no match throws.
        device = stack.stack.lastOrNull { it.javaClass.simpleName == "Device" } as? Device ?: throw ProcessConfigException("Class (Device) nicht auf Stack gefunden! Stack: ${stack}")
        // The label is read straight from the binding map, while the regex below goes through
        // getWithDatabindingMap against the stack.
        label = data.get(DATABINDING_KEY_LABEL) ?: "Manuelle Eingabe oder Barcodescanner nutzen"
        validate = data.getAsBoolean(DATABINDING_KEY_VALIDATE, true)
        validationRegex = stack.getWithDatabindingMap<String>(data, DATABINDING_KEY_VALIDATION_REGEX) ?: "[A-Za-z0-9\\\\ \\\\-]{1,40}"

        view.label.text = label
        view.etInput.setText(device.no)
    }

}
