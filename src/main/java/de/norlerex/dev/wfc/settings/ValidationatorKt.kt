/*
 * Extensions that read settings parameters, find validations by category ID and parse loose values
 * as Int.
 */
@file:JvmName("ValidationatorKt")

package de.norlerex.dev.wfc.settings

import de.norlerex.dev.wfc.settings.model.CatSettingID
import de.norlerex.dev.wfc.settings.model.Config
import de.norlerex.dev.wfc.settings.model.DataTypeValues
import de.norlerex.dev.wfc.settings.model.Parameter

internal fun List<Parameter>.getFirstParameterAsBooleanOrNull(): Boolean? {
    return this.firstOrNull()?.let {
        // Only the first parameter counts; a non-Boolean one yields null.
        when(it.values) {
            is DataTypeValues.TypeBoolean -> it.values.values?.firstOrNull()
            else -> null
        }
    }
}

internal fun List<Config.Validation>.findWithID(validation: CatSettingID): Config.Validation? {
    return this.firstOrNull { it.catId.catId == validation.catId }
}

fun Any?.anyToIntOrNull(): Int? {
    // Surrounding double quotes are stripped, so a quoted 42 parses to 42.
    return this.toString().trim { it == '"' }.toIntOrNull()
}
