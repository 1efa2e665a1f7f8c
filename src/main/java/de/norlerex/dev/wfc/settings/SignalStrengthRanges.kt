/*
 * Maps an integer signal strength to a band from five thresholds: green is minGreen inclusive to
 * maxGreen exclusive, yellow likewise, then anything at or above minRed is red. Both methods test
 * in that order, so where ranges overlap, green wins.
 */
package de.norlerex.dev.wfc.settings

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.model.Quality
import de.norlerex.dev.wfc.other.getTAG

data class SignalStrengthRanges(
        private val minGreen: Int,
        private val maxGreen: Int,
        private val minYellow: Int,
        private val maxYellow: Int,
        private val minRed: Int) {

    fun getSignalStrengthState(signalStrength: Int) =
            if (signalStrength >= minGreen && signalStrength < maxGreen)
                SignalStrengthState.Green
            else if (signalStrength >= minYellow && signalStrength < maxYellow)
                SignalStrengthState.Yellow
            else if (signalStrength >= minRed)
                SignalStrengthState.Red
            else
                SignalStrengthState.Error


    /**
     * Same checks as getSignalStrengthState, but a value matching no band is logged and reported
     * as RedOrBad instead of Error; e.g. with minRed -110, -120 gives RedOrBad.
     */
    fun getSignalStrengthQuality(signalStrength: Int) =
            if (signalStrength >= minGreen && signalStrength < maxGreen)
                Quality.GreenOrGood
            else if (signalStrength >= minYellow && signalStrength < maxYellow)
                Quality.YellowOrMiddle
            else if (signalStrength >= minRed)
                Quality.RedOrBad
            else {
                Bugfender.d(getTAG(), "Keine Gültiger Grenzwert für Signalstärke!?")
                Quality.RedOrBad
            }
}
