/*
 * Holds one timed set of per-code signal values and looks a value up by a provider's code. A
 * nested object builds a sample instance with three fixed codes and random quality ids.
 */
package de.norlerex.dev.wfc.model

import de.norlerex.dev.wfc.model.enums.SignalStrengthProvider
import java.util.Calendar

data class LevelMeasurement(
    var name: String?,
    var point: Calendar,
    var origin: Int?,
    var values: MutableList<LevelMeasurementValue>
) {
    /**
     * Returns the first value whose code equals the provider's code, or null when none matches;
     * later duplicates are ignored.
     */
    fun getProviderValue(provider: SignalStrengthProvider): LevelMeasurementValue? =
        values.find { it.code == provider.code }

    object Test {
        /**
         * Built once, on first access to Test, so point and the randomly picked qualities stay
         * fixed afterwards.
         */
        val data: LevelMeasurement = LevelMeasurement(
            name = "TestName",
            point = Calendar.getInstance(),
            origin = -1,
            values = mutableListOf(
                LevelMeasurementValue("262" + "01", -98, Quality.values().random().id),
                LevelMeasurementValue("262" + "02", -73, Quality.values().random().id),
                LevelMeasurementValue("262" + "03", -101, Quality.values().random().id)
            )
        )
    }
}
