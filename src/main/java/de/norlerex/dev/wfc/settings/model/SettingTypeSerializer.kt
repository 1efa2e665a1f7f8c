/*
 * Maps SettingType to its id and back; an unknown id throws NoSuchElementException.
 */
package de.norlerex.dev.wfc.settings.model

class SettingTypeSerializer : EnumAsIntSerializer<SettingType>(
    "SettingType",
    { it.id },
    { i -> SettingType.entries.first { it.id == i } }
)
