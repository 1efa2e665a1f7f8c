/*
 * Pairs decoded SML with its raw text; getSmlParsedOrRaw prints the decoded form as pretty JSON,
 * else the raw text, else empty.
 */
package de.norlerex.dev.wfc.plugin.infrared.sml

import com.google.gson.GsonBuilder

data class SmlParsed(
    val sml: SML?,
    val smlRaw: String?,
    val meterNo: String?
) {
    fun getSmlParsedOrRaw(): String {
        return try {
            sml?.let { GsonBuilder().setPrettyPrinting().create().toJson(it) } ?: smlRaw ?: ""
        } catch (e: Exception) {
            smlRaw ?: ""
        }
    }
}
