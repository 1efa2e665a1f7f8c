/*
 * Tells LGZ meters apart from all other manufacturers, which share one value.
 */
package de.norlerex.dev.wfc.plugin.infrared

@Suppress("EnumEntryName")
enum class Manufacturer {
    LGZ,
    Other
}
