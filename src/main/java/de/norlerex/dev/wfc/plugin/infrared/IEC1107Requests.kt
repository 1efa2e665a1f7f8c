/*
 * Builds the text commands sent to an infrared meter in IEC 62056-21 programming mode, and reads
 * the meter number from a readout. Every write goes through buildCommand, which frames the data
 * and adds the block check when the meter definition asks for it; writeHeader and seasonDigit
 * supply the protocol-specific parts. getDateLP serves the load profile request and getMeterNr the
 * readout.
 */
package de.norlerex.dev.wfc.plugin.infrared

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.plugin.common.ETX
import de.norlerex.dev.wfc.plugin.common.MeterReadingException
import de.norlerex.dev.wfc.plugin.common.SOH
import de.norlerex.dev.wfc.plugin.common.STX
import kotnexlib.calcBcc
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/*****************************************************************************************
 * IEC 62056-21 (IEC 1107) programming-mode requests, mode C: every command is
 * SOH, command header, STX, data set, ETX, then the block check over everything after SOH
 * (as in IEC1107Command.requestLp).
 *****************************************************************************************/

private const val LOG_TAG = "IEC1107Requests"

/** Clock register "Aktuelle Uhrzeit (hh:mm:ss)" (Obis.OBIS_224). */
private const val ADDRESS_TIME = "0.9.1"

/** Date register "Datum (JJ.MM.TT)" (Obis.OBIS_225). */
private const val ADDRESS_DATE = "0.9.2"

/** MD reset counter "MD-Rückstellzähler" (Obis.OBIS_231); executing it triggers the reset. */
private const val ADDRESS_RESET = "0.1.0"

/** Address ids that carry the meter number, in the order they are tried. */
private val METER_NUMBER_ADDRESSES = listOf("0.0.0", "C.1.0", "96.1.0")

/**
 * Builds SOH header STX data ETX BCC. The BCC is appended only for meters whose definition says
 * bccWrite (cleared e.g. for KAM and some LGZ models).
 */
private fun buildCommand(header: String, data: String, withBcc: Boolean = true): String {
    // The block check covers the header through ETX but not SOH, so SOH is put in front only after
    // calcBcc has run.
    val str = "$header$STX$data$ETX"
    return SOH.toString() + str + if (withBcc) calcBcc(str, false) else ""
}

/**
 * Write header as the protocol expects it: VDEW uses W5 (like R5 for its load profile), plain
 * IEC 1107 the ASCII write W1.
 */
private fun writeHeader(protocol: Protocol): String = when (protocol) {
    Protocol.VDEW -> "W5"
    else -> "W1"
}

/**
 * VDEW prefixes time stamps with the season: 0 = Normalzeit (winter), 1 = Sommerzeit
 * (as in the readout "0.9.1(0103727)" / "0.1.2*01(1211004091041)").
 */
private fun seasonDigit(date: Date): String = if (TimeZone.getDefault().inDaylightTime(date)) "1" else "0"

/**
 * Date range for the load profile request "address(from;to)", without the brackets, which
 * IEC1107Command.requestLp adds. Format yyMMddHHmm; VDEW puts the season digit in front of each
 * time stamp.
 */
fun getDateLP(readingDateFrom: Date, readingDateTo: Date, protocol: Protocol): String {
    // A new formatter is made on each call, since SimpleDateFormat is not thread-safe; each stamp
    // has ten digits, or eleven with the VDEW season digit.
    val format = SimpleDateFormat("yyMMddHHmm", Locale.GERMANY)
    return when (protocol) {
        Protocol.VDEW -> "${seasonDigit(readingDateFrom)}${format.format(readingDateFrom)};${seasonDigit(readingDateTo)}${format.format(readingDateTo)}"
        else -> "${format.format(readingDateFrom)};${format.format(readingDateTo)}"
    }
}

/**
 * Meter number from a readout: the value of the first of 0.0.0 (Geräteadresse / Zählernummer),
 * C.1.0 (Seriennummer) or 96.1.0 found, also with a medium/channel prefix such as "1-0:" or the
 * suffix "*255". Returns an empty string when the readout holds none of them.
 */
fun getMeterNr(readout: String): String {
    // Splits on both CR and LF, drops control characters such as STX and ETX, and keeps only
    // records that have a value in brackets.
    val records = readout.split('\n', '\r')
        .map { line -> line.filter { it >= ' ' }.trim() }
        .filter { it.contains('(') }
    // Address order outranks record order: a 0.0.0 anywhere wins over an earlier C.1.0.
    for (address in METER_NUMBER_ADDRESSES) {
        for (record in records) {
            // Example: "1-0:0.0.0*255(12345678)" gives the code "0.0.0" and the value "12345678";
            // without a colon, substringAfter keeps the whole prefix.
            val code = record.substringBefore("(").substringAfter(":").removeSuffix("*255")
            if (code.equals(address, true)) {
                val value = record.substringAfter("(").substringBefore(")").substringBefore("*").trim()
                // A blank value does not end the search, so a later record or address can still
                // supply the number.
                if (value.isNotBlank()) return value
            }
        }
    }
    Bugfender.e(LOG_TAG, "Keine Zählernummer in den Daten gefunden")
    return ""
}

/**
 * Password command "SOH P1 STX (password) ETX BCC", sent after the meter opened programming
 * mode with its P0 message (p0Data). The meter definitions carry no algorithm for the
 * encrypted variant P2, so the password is always sent plain with P1.
 */
fun buildPasswordForLastprofil(password: String, p0Data: String, meterDefinition: MeterDefinition): String {
    Bugfender.d(LOG_TAG, "Passwort für ${meterDefinition.manufacturerRaw} nach P0: ${p0Data.filter { it >= ' ' }}")
    return buildCommand("P1", "($password)", meterDefinition.bccWrite)
}

/**
 * Sets the clock: "SOH W5|W1 STX 0.9.1(hhmmss) ETX BCC", with the season digit in front for VDEW
 * meters that take it in the time (those needing a separate season write don't, see
 * getWriteSaison). The session is already authorised with the password (buildPasswordForLastprofil).
 * Meters whose definition clears setTime are refused.
 */
@Throws(MeterReadingException::class)
fun getWriteTime(meterDefinition: MeterDefinition, password: String): String {
    // An unknown protocol is refused as well, even when setTime is set.
    if (!meterDefinition.setTime || meterDefinition.lpProtokoll == Protocol.Unbekannt) {
        throw MeterReadingException("Zeitsetzen wird für diesen Zähler nicht unterstützt")
    }
    val now = Date()
    val time = SimpleDateFormat("HHmmss", Locale.GERMANY).format(now)
    // Example at 14:30:05: a VDEW meter without a separate season write sends "1143005" in summer
    // and "0143005" in winter; all others send "143005".
    val value = if (meterDefinition.lpProtokoll == Protocol.VDEW && !meterDefinition.requiresSeason()) seasonDigit(now) + time else time
    return buildCommand(writeHeader(meterDefinition.lpProtokoll), "$ADDRESS_TIME($value)", meterDefinition.bccWrite)
}

/**
 * Season for meters that need it written separately (MeterDefinition.requiresSeason): the date
 * register with the VDEW season digit in front, "SOH W5|W1 STX 0.9.2(sYYMMDD) ETX BCC".
 */
fun getWriteSaison(meterDefinition: MeterDefinition): String {
    val now = Date()
    // Seven characters: the season digit followed by the six date digits.
    val value = seasonDigit(now) + SimpleDateFormat("yyMMdd", Locale.GERMANY).format(now)
    return buildCommand(writeHeader(meterDefinition.lpProtokoll), "$ADDRESS_DATE($value)", meterDefinition.bccWrite)
}

/**
 * Meter reset (Rückstellung): the execute command "SOH E2 STX 0.1.0() ETX BCC".
 */
fun resetMeterRequest(meterDefinition: MeterDefinition): String {
    // The brackets stay empty because the execute command takes no value, and E2 is sent for every
    // protocol, unlike the writes.
    return buildCommand("E2", "$ADDRESS_RESET()", meterDefinition.bccWrite)
}
