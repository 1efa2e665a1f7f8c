/*
 * Captures at construction the newest Device on the object stack and the "required" flag from the
 * databinding map. A stack with no Device throws ProcessConfigException.
 */
package de.norlerex.dev.wfc.gui.components.util

import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

class DeviceMeterReadingDatabinding(data: DatabindingMap, stack: PcObjStack) {

    val DATABINDING_REQUIRED = "required"

    val device: Device
    val required: Boolean

    init {
        // lastOrNull searches from the end, so the topmost match wins; the match is by simple
        // class name, and a match that fails the cast also throws.
        device = stack.stack.lastOrNull { it.javaClass.simpleName == "Device" } as? Device ?: throw ProcessConfigException("Class (Device) nicht auf Stack gefunden! Stack: $stack")
        required = data.getAsBoolean(DATABINDING_REQUIRED)
    }

}
