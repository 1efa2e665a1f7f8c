/*
 * Holds the aggregated signal-strength figures for one country code and provider.
 */
package de.norlerex.dev.wfc.plugins.device

data class SignalStrengthResult(
    val countryCode: Int,
    val provider: Provider,
    val signalType: String,
    val funkMastCount: Int,
    val minSignalStrength: Int,
    val maxSignalStrength: Int,
    val averageSignalStrength: Int,
    val receivedTelegramCount: Int
) {
    /**
     * The match is exact and case-sensitive, so "lte" or "LTE-A" returns false.
     */
    fun signalTypeIsLTE(): Boolean = signalType == "LTE"
}
