/*
 * Builds a CRLF-separated text report from meter readings: a [HEADER] block with protocol, MAN1,
 * zero-padded meter number, date and time, then the tariff data under [VDATA]. A second header
 * followed by [PDATA] load-profile data is appended only when load-profile data is present. The
 * secondary constructor takes these values from MeterResultTarif objects and substitutes a fixed
 * text when the meter number is null. The report is rebuilt on every read of dataAsGoerlitz, but
 * its date and time come from the moment of construction.
 */
package de.norlerex.dev.wfc.plugin.infrared

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GoerlitzFormat(
    private val man1: String,
    meterNo: String,
    private val meterDataTarif: String,
    private val meterDataLastprofil: String?
) {


    /**
     * Both stamps are fixed at construction, so repeated reads of dataAsGoerlitz, including
     * through toString, show the same time rather than the current one.
     */
    private val date = Date()
    private val time = Date()

    constructor(tarifMeterResult: MeterResultTarif, lpMeterResult: MeterResultTarif? = null) : this(
        tarifMeterResult.identifierStringRaw,                   // MAN1
        tarifMeterResult.meterNo ?: "MeterNoNotFound",  // ZNR
        tarifMeterResult.rawData,                               // Tarif-Data
        lpMeterResult?.rawData                                  // Lastprofil (optional)
    )



    /**
     * Removes only one leading slash, so "/XYZ" becomes "XYZ"; only the header uses this form,
     * while the [VDATA] check compares against the raw man1.
     */
    private fun getMan1Prepaired() = if (man1.startsWith("/")) man1.replaceFirst("/".toRegex(), "") else man1


    /**
     * Zählernummer wird mit führenden Nullen auf 8 Zeichen aufgefüllt
     */
    private val meterNr = getPrepairedMeterNo(meterNo)
    /**
     * Pads on the left up to 8 characters, so "12345" becomes "00012345"; numbers of 8 or more
     * characters stay unchanged.
     */
    private fun getPrepairedMeterNo(meterNo: String) =
        StringBuilder(meterNo).apply {
            while (length < 8)
                insert(0, "0")
        }.toString()


    /**
     * The trim drops every character up to and including space at both ends, so the trailing CRLF
     * of the data and any leading blank lines are removed.
     */
    val dataAsGoerlitz: String
        get() = StringBuilder().apply {

            getDataAsGoerlitzTarif(this)
            // An empty load profile is treated like a missing one, and no second block is written;
            // otherwise a blank line separates the two blocks.
            meterDataLastprofil?.let { if (it.isNotEmpty()) {

                append("\r\n\r\n")
                getDataAsGoerlitzLastprofil(this)
            }
            }
        }.toString().replace("\u0000", "").trim { it <= ' ' }

    private fun getDataAsGoerlitzTarif(sb: StringBuilder) {
        // New formatters are made on each call; the date has a two-digit year, and the time uses
        // the 24-hour clock.
        val format = SimpleDateFormat("dd.MM.yy", Locale.GERMANY)
        val format1 = SimpleDateFormat("HH:mm:ss", Locale.GERMANY)
        val str = "\r\n"
        sb.append("[HEADER]").append(str)
        sb.append("PROT = 0").append(str)
        sb.append("MAN1 = ").append(getMan1Prepaired()).append(str)
        sb.append("ZNR1 = ").append(meterNr).append(str)

        sb.append("DATE = ").append(format.format(date))
            .append(str)


        sb.append("TIME = ").append(format1.format(time))
            .append(str)
        sb.append(str)

        sb.append("[VDATA]").append(str)
        // MAN1-Zeile ergänzen, falls sie in den Tarifdaten fehlt
        if (meterDataTarif.contains(man1).not()) sb.append(man1).append(str)
        sb.append(meterDataTarif)
    }

    private fun getDataAsGoerlitzLastprofil(sb: StringBuilder) {
        val format = SimpleDateFormat("dd.MM.yy", Locale.GERMANY)
        val format1 = SimpleDateFormat("HH:mm:ss", Locale.GERMANY)
        val str = "\r\n"

        sb.append("[HEADER]").append(str)
        sb.append("PROT = 0").append(str)
        sb.append("MAN1 = ").append(getMan1Prepaired()).append(str)
        sb.append("ZNR1 = ").append(meterNr).append(str)

        sb.append("DATE = ").append(format.format(date)).append(str)


        sb.append("TIME = ").append(format1.format(time)).append(str)
        sb.append(str)


        sb.append("[PDATA]").append(str)
        sb.append(meterDataLastprofil)
    }


    override fun toString(): String {
        return "GoerlitzFormat(dataAsGoerlitz='$dataAsGoerlitz')"
    }


}
