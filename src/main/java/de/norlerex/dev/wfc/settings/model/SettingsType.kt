/*
 * Gives each of the two categories a catId, 0 or 1, with no custom serializer.
 */
package de.norlerex.dev.wfc.settings.model

enum class SettingsType(val catId: Int) {
    SETTING(0),
    VALIDATION(1)
}
