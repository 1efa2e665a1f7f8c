/*
 * Catalogs the selectable backend hosts, each with a short display code and a devOnly flag that
 * hides it from the normal pick list. The urlIs methods sort entries into stage and group sets by
 * identity. fromName turns a short code back into an entry. getSavedUrl resolves the host stored
 * under "url" in the private "settings" preferences.
 */
package de.norlerex.dev.wfc.enums

import android.content.Context

enum class ServerUrl (
    val shortName: String,
    val url: String,
    val devOnly: Boolean = false) {
    EWE_PRODUKTIV("PE", "alpha.cloud-service.example"),
    EWE_QS("QE", "alpha-qs.cloud-service.example"),
    WILKEN_PRODUKTIV("PWi", "wfm.tenant-b.example"),
    WILKEN_QS("QWi","wfm-qs.tenant-b.example"),
    IVU_PRODUKTIV("PIv", "wfm.tenant-c.example"),
    IVU_TEST("TIv", "wfm-test.tenant-c.example"),
    IDESIA_PRODUKTIV("PC", "www.cloud-service.example"),
    IDESIA_TEST("TC", "test.cloud-service.example"),
    IDESIA_QS("QC", "qs.cloud-service.example"),
    IDESIA_DEV("DC","dev.cloud-service.example"),
    /**
     * The only entry marked devOnly, so getUrlsFiltered leaves it out; none of the urlIs methods
     * matches it.
     */
    IDESIA_TRAINING("Training", "training.cloud-service.example", true);

    fun urlIsProduktiv() : Boolean {
        return this == IDESIA_PRODUKTIV || this == EWE_PRODUKTIV || this == IVU_PRODUKTIV || this == WILKEN_PRODUKTIV
    }

    fun urlIsTest() : Boolean {
        return this == IDESIA_TEST || this == IVU_TEST
    }

    fun urlIsQS() : Boolean {
        return this == IDESIA_QS || this == EWE_QS || this == WILKEN_QS
    }

    fun urlIsDev() : Boolean {
        return this == IDESIA_DEV
    }

    fun urlIsIdesia() : Boolean {
        return this == IDESIA_PRODUKTIV || this == IDESIA_TEST || this == IDESIA_QS || this == IDESIA_DEV
    }

    override fun toString(): String {
        return shortName
    }

    companion object {
        /**
         * Searches entries linearly by shortName, not by the constant name, and returns null when
         * no code matches; for example "Training" yields IDESIA_TRAINING.
         */
        @JvmStatic
        fun fromName(name: String): ServerUrl? {
            for (shortName in entries){
                if (shortName.shortName == name) {
                    return shortName
                }
            }
            return null
        }

        @JvmStatic
        fun getUrlsFiltered() : List<ServerUrl> {
            return entries.filter {
                !it.devOnly
            }

        }

         fun getSavedUrl(context: Context) : ServerUrl {
            val sharedPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // Matching uses the full host string, not shortName. A missing key and an unknown
            // stored host both throw IllegalArgumentException rather than falling back to a
            // default.
            val url = sharedPrefs.getString("url", null) ?: throw IllegalArgumentException("URL ist null. Wie kann das sein???")
            return entries.find { it.url == url } ?: throw IllegalArgumentException("Url \"$url\" konnte nicht gefunden werden")
         }


    }
}
