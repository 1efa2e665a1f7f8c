/*
 * Runs a two-stage search for radio meters through a Bluetooth receiver and passes each decoded
 * telegram, paired with its RSSI byte, to the caller. runAsync connects the receiver, then runs
 * searchMetersForever, which keeps calling searchMeterTelegram until a complete frame parses. The
 * shared running flag is set by runAsync and cleared by stop, which ends the loop between
 * telegrams. Each stage updates its own UI line, and the line that was active when an exception
 * escaped is marked as failed before the connection is closed.
 */
package de.norlerex.dev.wfc.plugin.funk.multifunk

import android.app.Activity
import com.bugfender.sdk.Bugfender
import de.quavatra.hydrometer.ByteLists
import de.quavatra.hydrometer.HydroMeterTelegram
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.searchFor
import de.norlerex.dev.wfc.plugin.toHexString
import de.norlerex.dev.wfc.plugin.common.AsyncUIData
import de.norlerex.dev.wfc.plugin.common.Line
import de.norlerex.dev.wfc.plugin.common.MeterReadingException
import de.norlerex.dev.wfc.plugin.funk.multifunk.MultiFunkMeterState.SearchMeters
import de.norlerex.dev.wfc.plugin.funk.multifunk.MultiFunkMeterState.SearchReceiver
import de.norlerex.dev.wfc.plugin.funk.receiver.FunkBluetoothConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class MultiFunkMeterReading(activity: Activity) : AsyncUIData<MultiFunkMeterState, Pair<HydroMeterTelegram, Int>>() {

    private val connection = FunkBluetoothConnection(activity)

    override val uiHandlers = listOf(
        Line("Suche Bluetooth Empfänger", SearchReceiver),
        Line("Suche Zähler", SearchMeters),
    )

    override fun stop() {
        running = false
    }

    /**
     * Runs on the IO dispatcher, and any exception from connecting or searching ends the whole
     * run. The finally block closes the connection and keeps running true for three more seconds.
     * running is cleared in its own finally, so it is reset even if the delay is cancelled.
     */
    override suspend fun runAsync(
        onNewData: (Pair<HydroMeterTelegram, Int>) -> Unit,
        onError: (message: String?) -> Unit,
    ) = withContext(Dispatchers.IO) {
        running = true
        uiHandlers.forEach(Line<*>::reset)

        // line is reassigned after the receiver connects, so a failure is reported on the stage
        // where it happened.
        var line = uiHandlers.searchFor(SearchReceiver)
        try {
            searchAndConnectReceiver(line)
            line = uiHandlers.searchFor(SearchMeters)
            searchMetersForever(line, onNewData)
        } catch (e: Exception) {
            val errorMessage = e.message ?: "Fehler"
            line.error(errorMessage)
            Bugfender.e(getTAG(), "Fehler bei Multi-Funk" + "\nException: ${e.message}")
            onError(e.message ?: "Unbekannter Fehler 0796823")
        } finally {
            connection.close()
            try { delay(3000) } finally { running = false }
        }
    }

    private fun searchAndConnectReceiver(line: Line<*>) {
        line.loading()
        connection.connect()
        line.success("Verbunden mit " + connection.funkReceiver.name)
    }

    private suspend fun searchMetersForever(
        searchMeterLine: Line<*>,
        onNewData: (Pair<HydroMeterTelegram, Int>) -> Unit
    ) {
        // Counts failures since the last good telegram. A success resets it, so only the 21st
        // failure in a row aborts the search.
        var consecutiveErrors = 0
        while (running) {
            try {
                val telegram = searchMeterTelegram(searchMeterLine)
                onNewData(telegram)
                consecutiveErrors = 0
            } catch (e: Exception) {
                // abgebrochene Coroutine --> Suche still beenden
                if (e.message?.contains("Job was cancelled") == true) {
                    break
                }
                Bugfender.e(getTAG(), "Fehler beim Suchen von Zählerdaten" + "\nException: ${e.message}")
                consecutiveErrors++
            }
            // This check comes before the error limit, so a run ended by stop() never finishes
            // with the too-many-errors exception.
            if (running.not()) break
            if (consecutiveErrors > 20) {
                throw MeterReadingException("Es passieren aktuell zu viele Fehler auf einmal.")
            }
        }
    }

    /**
     * Polls the receiver in rounds until one read yields a complete, parsable telegram. Parse
     * failures only end the current round. Exceptions outside parsing, such as Bluetooth I/O
     * errors or cancellation at yield or delay, are rethrown. After 800 rounds, which is at least
     * 280 seconds of delays, it gives up.
     */
    private suspend fun searchMeterTelegram(searchMeterLine: Line<*>): Pair<HydroMeterTelegram, Int> {
        searchMeterLine.loading()
        val ins = connection.getInputStream()
        var errorRounds = 0
        while (true) {
            try {
                yield()
                errorRounds++
                delay(350)
                // The do-while(false) runs once, and each break jumps to the round bookkeeping
                // below without a result.
                do {
                    val readBuffer = ByteArray(384)
                    connection.funkReceiver.requestSingleTelegramWithRssi()

                    // Reads only bytes that are already buffered, so zero bytes means no telegram
                    // arrived this round.
                    val readByteCount = ins.read(readBuffer, 0, ins.available())
                    if (readByteCount <= 0) {
                        break
                    }
                    try {
                        // Nur vollständige Telegramme verarbeiten: gelesene Länge muss readBuffer[1] + 12 entsprechen
                        if (readByteCount != (readBuffer[1].toInt() and 0xFF) + 12) {
                            break
                        }
                        // Example: with readBuffer[1] = 32, the frame must be 44 bytes long, RSSI
                        // sits at index 36, and the data are the 31 bytes at indices 3 to 33.
                        val tel = HydroMeterTelegram()
                        val allReadBytes = ByteLists.toByteList(readBuffer)
                        val rssi = (readBuffer[(readBuffer[1].toInt() and 0xFF) + 4].toInt() and 0xFF) // RSSI-Byte aus dem Empfangspuffer
                        val tmpDataBytes = allReadBytes.drop(3).take((readBuffer[1].toInt() and 0xFF) - 1) // 3 Byte überspringen und die gewünschte Anzahl an Daten lesen
                        var tmpDataBytesArray = byteArrayOf()
                        // success is what setData returns. tmpDataBytesArray is filled before
                        // setData, so the log can show the data bytes that failed to parse.
                        val success = try {
                            tmpDataBytesArray = ByteLists.toArray(tmpDataBytes)
                            tel.setData(ByteLists.toArray(tmpDataBytes))
                        } catch (e: Exception) {
                            val error = """
                                    EX=${e.message}
                                    TmpDataBytesString=${tmpDataBytesArray.contentToString()}
                                    readBufferBytesString=${readBuffer.contentToString()}
                            """.trimIndent()
                            Bugfender.d(getTAG(), error)
                            Bugfender.d(getTAG(), "Fehler beim Verarbeiten der Funkdaten. Neuer Versuch #$errorRounds")
                            break
                        }
                        if (success) {
                            val meterNumber = tel.meterNumber
                            val typCode = tel.manufacturer
                            val medium = tel.meterMedium
                            val meterNumberFull = meterNumber
                            val encrypted = if (tel.isEncrypted) "Ja" else "Nein"
                            val deviceInfo = """
                            Zähler gefunden!
                            Verwendete Nr.: $meterNumberFull
                            Hersteller: $typCode
                            Art: $medium
                            RSSI: $rssi
                            Verschlüsselt: $encrypted
                            """.trimIndent()
                            Bugfender.d(getTAG(), deviceInfo)
                            return tel to rssi
                        } else {
                            Bugfender.e(getTAG(), "Fehler beim verarbeiten der Funkzählerdaten")
                            break
                        }
                    } catch (e: Exception) {
                        val errorMessage =
                            "Fehler beim Verarbeiten von Zählerdaten oder anderer Fehler? Rohdaten: ${readBuffer.toHexString()}\nException: ${e.message}"
                        Bugfender.e(getTAG(), errorMessage)
                        break
                    }
                } while (false)
            } catch (e: Exception) {
                val errMsg =
                    "Fehler bei der Kommunikation mit dem Bluetooth-Gerät. (Multi) --> ${e.message}"
                println("Debug-${getTAG()} --> $errMsg")
                throw e
            }

            // Progress is logged every tenth round but shown on the UI line every round.
            if (errorRounds % 10 == 0) {
                Bugfender.d(getTAG(), "Versuch #$errorRounds")
            }
            searchMeterLine.text = "Suche Zähler, Runde #$errorRounds"
            if (errorRounds >= 800) {
                throw MeterReadingException("Kein Zähler gefunden")
            }
        }
    }


}
