/*
 * Reads GPS settings from a databinding map once, at construction: whether a position is required,
 * an optional minimum accuracy and where to save it.
 */
package de.norlerex.dev.wfc.gui.components.util

import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

@Suppress("PropertyName")
class GpsDatabinding(data: DatabindingMap, stack: PcObjStack) {

    val DATABINDING_KEY_LAT = "lat"
    val DATABINDING_KEY_LON = "lon"
    val DATABINDING_KEY_REQUIRED = "required"
    val DATABINDING_KEY_MIN_ACCURACY = "minAccuracy"
    val DATABINDING_KEY_SAVE_AT = "saveAt"

    val required :Boolean
    val saveAt :SaveAt
    val minQuality : Int?

    init {
        required = data.getAsBoolean(DATABINDING_KEY_REQUIRED)
        // A missing or non-numeric minAccuracy leaves minQuality null.
        minQuality = data[DATABINDING_KEY_MIN_ACCURACY]?.toIntOrNull()
        // The enum match is case-sensitive; a missing or unknown name falls back to
        // Verbrauchsstelle.
        saveAt = data[DATABINDING_KEY_SAVE_AT]?.let{ saveAtName ->
            SaveAt.entries.find { it.name == saveAtName }
        } ?: SaveAt.Verbrauchsstelle
    }
}
