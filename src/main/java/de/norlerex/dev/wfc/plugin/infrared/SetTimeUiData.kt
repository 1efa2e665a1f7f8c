/*
 * Runs a five-step job over an optical connection that ends by writing the meter's clock: find the
 * optical head, find the meter, read P0 data, authenticate with the stored password, then write
 * the time and, when the meter definition asks for it, the season. run walks the steps in order
 * and points currentLine at each step's Line, so a thrown exception marks the step that failed.
 * The meter definition and P0 data from the earlier steps feed authentication and the write
 * commands, so the order is fixed. The connection is closed whatever the outcome.
 */
package de.norlerex.dev.wfc.plugin.infrared

import de.norlerex.dev.wfc.plugin.readUntil
import de.norlerex.dev.wfc.plugin.State
import de.norlerex.dev.wfc.plugin.common.BREAK
import de.norlerex.dev.wfc.plugin.common.Line
import de.norlerex.dev.wfc.plugin.common.MeterReadingException
import de.norlerex.dev.wfc.plugin.common.Result
import de.norlerex.dev.wfc.plugin.common.UIData
import de.norlerex.dev.wfc.plugin.infrared.opto.readP0Data
import de.norlerex.dev.wfc.plugin.infrared.opto.searchMeterLP
import de.norlerex.dev.wfc.plugin.infrared.opto.searchOptoDevice

import kotnexlib.containsOneOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * password is read again by authenticate and setTime on each run, so a changed value takes effect
 * on the next run.
 */
class SetTimeUiData(
    var password: String
) : UIData<IOptoConnection, Unit, SetTimeType>() {

    /**
     * The list gives the display order, but run looks each step up by type with find and !!, so
     * every SetTimeType used there must appear in this list.
     */
    override val uiHandlers = listOf(
        Line(
            initText = "Suche Optokopf",
            type = SetTimeType.SearchOpto,
        ),
        Line(
            initText = "Suche Zähler",
            type = SetTimeType.SearchMeter,
        ),
        Line(
            initText = "Lese P0-Daten",
            type = SetTimeType.ReadP0Data,
        ),
        Line(
            initText = "Authentifizierung",
            type = SetTimeType.Authenticate,
        ),
        Line(
            initText = "Setze Zeit",
            type = SetTimeType.SetTime,
        )
    )

    override suspend fun run(connection: IOptoConnection, onResult: (Result<Unit, String>) -> Unit) {
        withContext(Dispatchers.IO) {
            running = true
            // Clears the states and texts left over from any previous run.
            uiHandlers.forEach { it.reset() }

            // Assigned before the try so the catch always has a step to mark, even when
            // searchOptoDevice throws.
            var currentLine = uiHandlers.find { it.type == SetTimeType.SearchOpto }!!

            try {
                searchOptoDevice(currentLine, connection)

                currentLine = uiHandlers.find { it.type == SetTimeType.SearchMeter }!!
                val meterDefinition = searchMeterLP(currentLine, connection)

                currentLine = uiHandlers.find { it.type == SetTimeType.ReadP0Data }!!
                val p0Data = readP0Data(currentLine, connection)

                currentLine = uiHandlers.find { it.type == SetTimeType.Authenticate }!!
                authenticate(currentLine, connection, meterDefinition, p0Data)

                currentLine = uiHandlers.find { it.type == SetTimeType.SetTime }!!
                setTime(currentLine, connection, meterDefinition)

                onResult(Result.Success(Unit))
            } catch (e: Exception) {
                currentLine.apply {
                    this.state = State.Error
                    this.text = e.message ?: "Fehler"
                }
                onResult(Result.Failure(e.message ?: "Fehler beim Setzen der Zeit"))
            } finally {
                connection.close()
                // running stays true for 3000 ms after the close, and the inner finally still
                // resets it if the delay is cancelled.
                try { delay(3000) } finally { running = false }
            }
        }
    }

    private fun authenticate(line: Line<*>, connection: IOptoConnection, meterDefinition: MeterDefinition, p0Data: String) {
        line.state = State.Loading

        try {
            val passwordString = buildPasswordForLastprofil(password, p0Data, meterDefinition)
            connection.write(passwordString.toByteArray())

            /*
             * Only \u0006 (ACK) counts as an accepted password,
             * every other answer is treated as a wrong password.
             */
            val responses = connection.inputStream.readUntil {
                it.containsOneOf(listOf("\u0006", "\u0015", "\u0003", "[4]", "ER"))
            }

            if (!responses.contains(0x06.toChar())) throw MeterReadingException("Passwort falsch")

            line.state = State.Success
            line.text = "Authentifizierung erfolgreich"
        } catch (e: Exception) {
            // Every failure is wrapped, including "Passwort falsch", so the Authenticate line and
            // onResult both show "Fehler bei Authentifizierung".
            throw MeterReadingException("Fehler bei Authentifizierung", e)
        }
    }

    private fun setTime(line: Line<*>, connection: IOptoConnection, meterDefinition: MeterDefinition) {
        line.state = State.Loading

        val writeTimeCommand = getWriteTime(meterDefinition, password)

        connection.write(writeTimeCommand.toByteArray())
        val result = connection.inputStream.readUntil {
            it.containsOneOf(listOf("\u0006", "\u0015", "\u0003", "[4]", "ER", BREAK))
        }

        // Whether the reply contains ACK is taken before the error check, so an "(ER" reply throws
        // with its own detail instead of the generic failure.
        var success = result.contains(0x06.toChar())

        if ("(ER" in result) {
            // For a reply such as "(ER12)", the text between the first "(" and the following ")"
            // gives "ER12".
            throw MeterReadingException("Fehler beim Setzen der Zeit mit Meldung: ${result.substringAfter("(").substringBefore(")")}")
        }

        // The season command is written only for meters that require it, and its reply must also
        // contain ACK for success to stay true.
        if (meterDefinition.requiresSeason()) {
            val writeSeasonCommand = getWriteSaison(meterDefinition)
            connection.write(writeSeasonCommand.toByteArray())
            val seasonResult = connection.inputStream.readUntil {
                it.containsOneOf(listOf("\u0006", "\u0015", "\u0003", "[4]", "ER", BREAK))
            }

            success = success && seasonResult.contains(0x06.toChar())

            if ("(ER" in seasonResult) {
                // Unlike the time error, this message includes the whole season reply.
                throw MeterReadingException("Fehler beim Setzen der Saison mit Meldung: $seasonResult")
            }
        }

        if (!success) {
            throw MeterReadingException("Zeitsetzen fehlgeschlagen")
        }

        // BREAK is written only after every reply was accepted; on any throw, run closes the
        // connection without sending it.
        connection.write(BREAK.toByteArray())
    }
}
