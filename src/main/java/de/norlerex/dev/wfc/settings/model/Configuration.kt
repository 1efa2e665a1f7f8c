/*
 * Groups any number of Config entries into one settings list.
 */
package de.norlerex.dev.wfc.settings.model

data class Configuration(
    val settings: List<Config>
)
