/*
 * Quality defaults to the validator's verdict on code and value, stored as its id.
 */
package de.norlerex.dev.wfc.model

import de.norlerex.dev.wfc.settings.SignalStrengthValidator

data class LevelMeasurementValue(
    var code: String,
    var value: Int,
    var quality: Int =
        SignalStrengthValidator.checkQualityForLevelMeasurement(code, value).id
)
