/*
 * Copies the order's level measurements from the object stack into its own new list at
 * construction, so later changes to this list leave the order's list unchanged.
 */
package de.norlerex.dev.wfc.gui.components.util

import de.norlerex.dev.wfc.model.LevelMeasurement
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

class DeviceSignalStrengthDatabinding(data: DatabindingMap, stack: PcObjStack) {

    val localSignalStrengthResults = mutableListOf<LevelMeasurement>()

    init {

        localSignalStrengthResults.addAll(stack.order.levelMeasurements)

    }

}
