/*
 * Reads the level-measurement thresholds and providers from the LevelMeasurement validation in
 * SettingsService.settings on every call, with no caching. checkQualityForLevelMeasurement takes
 * five numeric limits from the "checkFieldStrength" action and rates the strength through
 * SignalStrengthRanges. relevantProviders turns the "checkProvider" action's string values into
 * SignalStrengthProvider entries. Missing configuration always ends in RedOrBad or an empty list
 * rather than an exception.
 */
package de.norlerex.dev.wfc.settings

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.model.Quality
import de.norlerex.dev.wfc.model.enums.SignalStrengthProvider
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.settings.model.CatSettingID
import de.norlerex.dev.wfc.settings.model.DataTypeValues

/**
 * Pegelmessung
 */

object SignalStrengthValidator {
    fun checkQualityForLevelMeasurement(providerCode: String, signalStrength: Int): Quality {
        // Null when the validation is absent, which then falls through to the missing-action
        // branch.
        val v = SettingsService.settings.validations.findWithID(CatSettingID.LevelMeasurement)

        val a = v?.actions?.firstOrNull { it.name.equals("checkFieldStrength", true) }

        if (a == null) {
            Bugfender.e(getTAG(), "Es gibt keine Grenzen für die Pegelmessung!")
            return Quality.RedOrBad
        }

        // Null conditions also give RedOrBad, but unlike the branch above nothing is logged.
        val c = a.conditions ?: return Quality.RedOrBad

        // Names match ignoring case; a condition whose values are not TypeNumber, or that has no
        // values, counts as missing.
        val maxGreen = (c.firstOrNull { it.name.equals("field_strength_green_max", true) }?.values as? DataTypeValues.TypeNumber)?.values?.firstOrNull()?.toInt()


        val minGreen = (c.firstOrNull { it.name.equals("field_strength_green_min", true) }?.values as? DataTypeValues.TypeNumber)?.values?.firstOrNull()?.toInt()

        val maxYellow = (c.firstOrNull { it.name.equals("field_strength_yellow_max", true) }?.values as? DataTypeValues.TypeNumber)?.values?.firstOrNull()?.toInt()
        val minYellow = (c.firstOrNull { it.name.equals("field_strength_yellow_min", true) }?.values as? DataTypeValues.TypeNumber)?.values?.firstOrNull()?.toInt()

        val minRed = (c.firstOrNull { it.name.equals("field_strength_red_min", true) }?.values as? DataTypeValues.TypeNumber)?.values?.firstOrNull()?.toInt()

        // All five limits are required; if even one is absent, the result is RedOrBad.
        return if (maxGreen != null && minGreen != null && maxYellow != null && minYellow != null && minRed != null)
            SignalStrengthRanges(
                    minGreen,
                    maxGreen,
                    minYellow,
                    maxYellow,
                    minRed
            ).getSignalStrengthQuality(signalStrength)
        else {
            Bugfender.e(getTAG(), "Es sind nicht alle Grenzen für die Pegelmessung angegeben.")
            Quality.RedOrBad
        }
    }

    /**
     * The getter rebuilds the list on each access, so it reflects the current settings.
     */
    val relevantProviders: List<SignalStrengthProvider> get() {
        val v = SettingsService.settings.validations.findWithID(CatSettingID.LevelMeasurement)

        val a = v?.actions?.firstOrNull { it.name.equals("checkProvider", true) }

        val p = a?.parameters?.flatMap {
            (it.values as? DataTypeValues.TypeString)?.values?.mapNotNull {
                // Codes must match exactly; unknown codes are dropped, and parameters that are not
                // TypeString add nothing.
                SignalStrengthProvider.entries.firstOrNull { s -> s.code == it }
            } ?: emptyList()
        } ?: emptyList()


        // An empty list is logged but still returned.
        if (p.isEmpty())
            Bugfender.e(getTAG(), "Es sind keine relevanten Provider für die Auswertung angegeben.")

        return p
    }
}
