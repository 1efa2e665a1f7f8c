/*
 * Holds one boolean, read once at construction from the databinding map under the key "required".
 */
package de.norlerex.dev.wfc.gui.components.util

import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

class DeviceCryptoResetDatabinding(data: DatabindingMap, stack: PcObjStack) {

    private val DATABINDING_KEY_REQUIRED = "required"

    val required = data.getAsBoolean(DATABINDING_KEY_REQUIRED)

}
