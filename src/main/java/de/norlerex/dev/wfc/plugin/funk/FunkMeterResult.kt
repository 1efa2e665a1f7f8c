package de.norlerex.dev.wfc.plugin.funk

import de.quavatra.hydrometer.HydroMeterTelegram

/**
 * Result of a single radio meter reading: the (decrypted) telegram and its meter values, one
 * "obisId, value, unit" line per value (the format FunkObisResult reads).
 */
data class FunkMeterResult(
    val telegram: HydroMeterTelegram,
    val resultAsString: String
)
