/*
 * Runs one radio meter reading as three steps, each a Line whose state and text the UI shows:
 * connect the Bluetooth receiver, poll it until the wanted meter's telegram arrives, then decrypt
 * the telegram and extract its values. run drives the steps, searchMeterTelegram polls,
 * isSearchedMeter matches numbers, and tryToDecryptWithDefaults supplies the keys. The outcome
 * reaches onResult as Success or Failure, and running stays true until three seconds after the
 * connection was closed.
 */
package de.norlerex.dev.wfc.plugin.funk

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.State
import de.norlerex.dev.wfc.plugin.common.Line
import de.norlerex.dev.wfc.plugin.common.MeterReadingException
import de.norlerex.dev.wfc.plugin.common.Result
import de.norlerex.dev.wfc.plugin.common.UIData
import de.norlerex.dev.wfc.plugin.funk.receiver.FunkBluetoothConnection
import de.norlerex.dev.wfc.plugin.searchFor
import de.quavatra.hydrometer.ByteLists
import de.quavatra.hydrometer.HydroMeterTelegram
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Reads one radio meter through the Bluetooth radio receiver: connects the receiver, waits for
 * a telegram of the meter [meterNoToSearch], decrypts it with [meterPassword] (or the default
 * keys) and hands back its values. Both texts are Compose state, edited by readSingleFunk.
 */
class FunkMeterReading(
    activity: Activity,
    meterNoToSearch: String,
    meterPassword: String?
) : UIData<FunkBluetoothConnection, FunkMeterResult, FunkMeterReading.Step>() {

    enum class Step {
        SearchReceiver,
        SearchMeter,
        ReadData
    }

    /**
     * Read again in every search round, so an edit made during the search affects the next match.
     */
    var meterNoToSearch by mutableStateOf(meterNoToSearch)
    /**
     * Null is stored as an empty string, so this state never holds null.
     */
    var meterPassword by mutableStateOf(meterPassword ?: "")

    override val uiHandlers = listOf(
        Line("Suche Bluetooth Empfänger", Step.SearchReceiver),
        Line("Suche Zähler", Step.SearchMeter),
        Line("Lese Daten", Step.ReadData)
    )

    /**
     * Switched to the IO dispatcher because the work is a Bluetooth connection and blocking stream
     * reads.
     */
    override suspend fun run(
        connection: FunkBluetoothConnection,
        onResult: (Result<FunkMeterResult, String>) -> Unit
    ) = withContext(Dispatchers.IO) {
        running = true
        // Clears all three lines from an earlier run, so a retry starts with fresh state and text.
        uiHandlers.forEach { it.reset() }

        // line always points at the step in progress, so the catch marks exactly the step that
        // failed as Error.
        var line = uiHandlers.searchFor(Step.SearchReceiver)
        try {
            // Checked inside the try, so a blank meter number fails on the receiver line before
            // any connection is made.
            if (meterNoToSearch.isBlank()) {
                throw MeterReadingException("Keine Zählernummer angegeben.")
            }
            line.loading()
            connection.connect()
            line.success("Verbunden mit " + connection.funkReceiver.name)

            line = uiHandlers.searchFor(Step.SearchMeter)
            val telegram = searchMeterTelegram(line, connection)

            line = uiHandlers.searchFor(Step.ReadData)
            line.loading()
            // Unencrypted telegrams skip decryption; an encrypted one fails this step when no key
            // yields values.
            if (telegram.isEncrypted && !tryToDecryptWithDefaults(telegram, meterPassword)) {
                throw MeterReadingException("Daten konnten nicht entschlüsselt werden.")
            }
            val values = telegram.meterValues
            if (values.isNullOrEmpty()) {
                throw MeterReadingException("Keine Zählerwerte im Telegramm.")
            }
            // One value per line, e.g. three values give three lines; trim removes leading and
            // trailing blanks.
            val resultAsString = values.joinToString("\n") { it.toString() }.trim()
            line.success("${values.size} Werte gelesen")

            onResult(Result.Success(FunkMeterResult(telegram, resultAsString)))
        } catch (e: Exception) {
            line.state = State.Error
            line.text = e.message ?: "Fehler"
            Bugfender.e(getTAG(this), "Fehler bei der Funkauslesung\nException: ${e.message}")
            onResult(Result.Failure(e.message ?: "Fehler bei der Funkauslesung"))
        } finally {
            connection.close()
            // running is cleared only after a 3 s pause; the inner finally still clears it when
            // the coroutine is cancelled during that delay.
            try { delay(3000) } finally { running = false }
        }
    }

    /**
     * Polls the receiver until a complete telegram of the searched meter arrives; telegrams of
     * other meters are skipped. Gives up after 800 rounds of 350 ms.
     */
    private suspend fun searchMeterTelegram(line: Line<Step>, connection: FunkBluetoothConnection): HydroMeterTelegram {
        line.loading()
        val input = connection.getInputStream()
        var rounds = 0
        while (true) {
            // yield and delay are cancellation points, so cancelling the coroutine ends the
            // search.
            yield()
            rounds++
            delay(350)

            connection.funkReceiver.requestSingleTelegramWithRssi()
            val buffer = ByteArray(384)
            // Reads only what is already available, at most 384 bytes, so the call does not wait;
            // with nothing available count is 0 and the round is skipped.
            val count = input.read(buffer, 0, minOf(input.available(), buffer.size))
            // A complete answer is the telegram (length byte at index 1) plus 12 receiver bytes.
            if (count > 0 && count == (buffer[1].toInt() and 0xFF) + 12) {
                try {
                    val telegram = HydroMeterTelegram()
                    // Skips the first 3 bytes and keeps length minus one bytes, e.g. 43 bytes from
                    // index 3 in the 44 example.
                    val payload = ByteLists.toArray(ByteLists.toByteList(buffer).drop(3).take((buffer[1].toInt() and 0xFF) - 1))
                    if (telegram.setData(payload)) {
                        if (isSearchedMeter(telegram.meterNumber)) {
                            line.success("Zähler ${telegram.meterNumber} gefunden")
                            return telegram
                        }
                    }
                } catch (e: Exception) {
                    // A faulty answer only ends this round; the search goes on.
                    Bugfender.d(getTAG(this), "Fehler beim Verarbeiten der Funkdaten. Runde #$rounds: ${e.message}")
                }
            }

            line.text = "Suche Zähler $meterNoToSearch, Runde #$rounds"
            // 800 rounds of at least 350 ms each mean giving up after no less than about 280 s.
            if (rounds >= 800) {
                throw MeterReadingException("Zähler $meterNoToSearch nicht gefunden")
            }
        }
    }

    /**
     * The radio telegram carries the meter's 8-digit identification number. The searched number
     * matches when it equals that number (with or without leading zeros) or ends with its 8
     * digits, as a full meter number like "1ABC0012345678" does for 12345678.
     */
    private fun isSearchedMeter(telegramMeterNumber: Int): Boolean {
        val searched = meterNoToSearch.trim()
        val number = telegramMeterNumber.toString()
        // Example for telegram number 345: "345" matches directly, "000345" after trimming zeros,
        // and "XY00000345" through the padded suffix "00000345".
        return searched == number
                || searched.trimStart('0') == number
                || searched.endsWith(number.padStart(8, '0'))
    }
}
