/*
 * Classifies a licence by category id or else by a case-insensitive name substring. The checks are
 * independent, so one licence can match several.
 */
package de.norlerex.dev.wfc.model

data class Licence(
    val catId: Int,
    val name: String,
    val description: String? = null
) {
    fun isPluginLicence(): Boolean {
        return catId == 3 || name.contains("APP-PLUGIN", true)
    }

    fun isFunkLicence(): Boolean {
        return catId == 4 || name.contains("APP-RADIO-READING", true)
    }

    fun isAufgabeLicence(): Boolean {
        return catId == 9 || name.contains("TASKS", true)
    }
}
