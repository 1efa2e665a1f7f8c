/*
 * Names a setting by its id, with values defaulting to TypeEmpty when none are given.
 */
package de.norlerex.dev.wfc.settings.model

data class Parameter(
    val catId: CatSettingID,
    val name: String,
    val values: DataTypeValues = DataTypeValues.TypeEmpty
)
