/*
 * Licence kinds, each pairing a numeric category id with a description.
 */
package de.norlerex.dev.wfc.model.enums

enum class Licence(val catId: Int, val description: String) {
    APP_PLUGIN(3, "WFC/WFM-App-Plugin-Berechtigung"),
    APP_FUNKAUSLESUNG(4, "WFC/WFM-App-Berechtigung für Funkauslesung"),
}
