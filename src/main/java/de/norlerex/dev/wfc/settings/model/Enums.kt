package de.norlerex.dev.wfc.settings.model

import com.google.gson.JsonElement

/**
 * Versucht einen Wert aus dem [DataType] abzuleiten, wie er als int kommt
 */
fun JsonElement.getAsDataType() = DataType.values()
    .find { it.id == asInt }
    ?: throw IllegalStateException("DataType nicht bekannt (${asInt})")

/**
 * Versucht einen Wert aus dem [SettingsType] abzuleiten, wie er als int kommt
 */
fun JsonElement.getAsSettingsType() = SettingsType.values()
    .find { it.catId == asInt }
    ?: throw IllegalStateException("SettingsType nicht bekannt (${asInt})")

/**
 * Versucht einen Wert aus dem [DisplayType] abzuleiten, wie er als int kommt
 */
fun JsonElement.getAsDisplayType() = DisplayType.values()
    .find { it.catId == asInt }
    ?: throw IllegalStateException("Display nicht bekannt (${asInt})")

/**
 * Versucht einen Wert aus dem [Operator] abzuleiten, wie er als int kommt
 */
fun JsonElement.getAsOperator() = Operator.values()
    .find { it.catId == asInt }
    ?: throw IllegalStateException("Operator nicht bekannt (${asInt})")

/**
 * Versucht ein JsonElement in eine [List] von [String]s aufzuteilen
 */
fun JsonElement?.toStringListOrEmpty(): List<String> {
    // String elements give their content without quotes (["a"] gives "a"), other elements their
    // JSON text. A null receiver gives an empty list, but a non-array element makes Gson's
    // asJsonArray throw.
    return this?.asJsonArray?.map { it.getAsStringOrToString() } ?: listOf()
}

/**
 * Versucht einen Wert aus der [CatSettingID] abzuleiten, wie er als int kommt
 * @throws IllegalStateException Falls der Wert nicht in der [CatSettingID] vorhanden ist
 */
fun JsonElement.getAsCatSettingID() = CatSettingID.values()
    .find { it.catId == asInt }
    ?: throw IllegalStateException("CatSettingID nicht bekannt (${asInt})")

/**
 * Versuch ein JsonElement als [String] zu behandeln,
 * ansonsten wird [JsonElement.toString] zurückgegeben
 */
fun JsonElement.getAsStringOrToString() = if (this.isJsonPrimitive && this.asJsonPrimitive.isString) {
    // Only JSON string primitives take this branch, which returns the content without quotes.
    this.asString
} else {
    // Numbers, booleans, objects and arrays come back as JSON text, e.g. 5 gives "5".
    this.toString()
}
