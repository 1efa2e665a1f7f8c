/*
 * Loads the order's level measurements from the stack into a local list, runs every measured value
 * through positive(), and adds one view line per measurement in list order.
 */
package de.norlerex.dev.wfc.gui.components.util

import de.norlerex.dev.wfc.kotlin.positive
import de.norlerex.dev.wfc.model.LevelMeasurement
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

class SignalStrengthDatabinding(
    private val stack: PcObjStack,
    private val databindingMap: DatabindingMap,
    view: SignalStrengthViewHolder
) {
    /**
     * Filled once in init; later changes to the order's measurements do not reach this list.
     */
    val localSignalStrengthResults = mutableListOf<LevelMeasurement>()
    init {
        val result = stack.order.levelMeasurements
        localSignalStrengthResults.addAll(result)
        localSignalStrengthResults.forEach {
            it.values.forEach {
                it.value = it.value.positive()
            }
            view.addLineToCaptured(it)
        }
    }
}
