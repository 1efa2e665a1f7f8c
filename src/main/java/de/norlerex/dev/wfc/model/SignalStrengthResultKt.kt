/*
 * Turns multi-line, semicolon-separated measurement text into a LevelMeasurement. Each non-blank
 * line is read by its column count: a two-column line gives the key and time, and a four-column
 * line gives one provider's reading. A later line of the same kind overwrites an earlier one. The
 * measurement is built only once all five values are present.
 */
@file:JvmName("SignalStrengthResultKt")

package de.norlerex.dev.wfc.model

import com.bugfender.sdk.Bugfender

import de.norlerex.dev.wfc.kotlin.getAsDate
import de.norlerex.dev.wfc.kotlin.toDate
import de.norlerex.dev.wfc.kotlin.toLocalDateTime
import de.norlerex.dev.wfc.model.enums.SignalStrengthProvider
import de.norlerex.dev.wfc.other.TAG

import java.time.LocalDateTime

import kotnexlib.toCalendar

/**
 * Ließt den Durchgang aus dem Ergebnisstring aus. Das Ergebnis wird dann in vier Zeilen aufgeteilt. In der ersten steht der Schlüsseltext und das Datum. In
 * allen anderen stehen die Ergebnisse der jeweiligen Anbieter mit der gemessenen Signalstärke.
 */
fun parseSignalStrengthResult(result: String): LevelMeasurement? {

    var key: String? = null
    var time: LocalDateTime? = null
    var telekom: SignalProviderData? = null
    var vodafone: SignalProviderData? = null
    var telefonica: SignalProviderData? = null

    // Blank lines are dropped first, so a trailing newline is not logged as an unknown line.
    for (line in result.split("\n").filter { it.isNotBlank() }) {
        val columns = line.split(";")

        when (columns.size) {
            2 -> {
                // Hier wird der Schlüsseltext ausgelesen
                key = columns[0]

                // A missing or unparsable timestamp falls back to the current time rather than
                // making the result null.
                time = columns[1].toDate("dd.MM.yyyy HH:mm")?.toLocalDateTime() ?: LocalDateTime.now()
            }
            4 -> {
                // A value like -85.7 is stored and later truncated to -85 by toInt; non-numeric
                // text throws NumberFormatException out of this function.
                val strengthDbInt: Double = columns[2].toDouble()
                // A first column matching no provider code is ignored silently.
                when (columns[0]) {
                    SignalStrengthProvider.Telekom.code -> telekom = SignalProviderData(
                        SignalStrengthProvider.Telekom,
                        columns[1],
                        strengthDbInt,
                        columns[3]
                    )
                    SignalStrengthProvider.Vodafone.code -> vodafone = SignalProviderData(
                        SignalStrengthProvider.Vodafone,
                        columns[1],
                        strengthDbInt,
                        columns[3]
                    )
                    SignalStrengthProvider.Telefonica.code -> telefonica = SignalProviderData(
                        SignalStrengthProvider.Telefonica,
                        columns[1],
                        strengthDbInt,
                        columns[3]
                    )
                }
            }
            else -> {
                // A line with any other column count is only logged.
                Bugfender.w(result.TAG, "Unbekannte Zeile bei Auswertung: $line")
            }
        }
    }

    // A missing key line or provider line makes the whole result null.
    return if (key != null && time != null && telekom != null && vodafone != null && telefonica != null) {
        LevelMeasurement(
            key,
            time.getAsDate().toCalendar(),
            Origin.ExternelMeasurement.id,
            mutableListOf(
                LevelMeasurementValue(telekom.provider.code, telekom.signalStrengthDb.toInt()),
                LevelMeasurementValue(vodafone.provider.code, vodafone.signalStrengthDb.toInt()),
                LevelMeasurementValue(telefonica.provider.code, telefonica.signalStrengthDb.toInt())
            )
        )
    } else {
        null
    }
}
