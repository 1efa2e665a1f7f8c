/*
 * Runs a five-step reset of a meter over an optical connection and mirrors each step's progress on
 * a Line that a UI can show. run resets every line, then calls searchOptoDevice, searchMeterLP,
 * readP0Data, authenticate and resetMeter in that order. The meter definition and P0 data returned
 * by earlier steps are inputs to the last two, so the order cannot change. The first exception
 * stops the chain, marks the current line Error and reports a Failure; otherwise a Success is
 * reported. The connection is closed either way.
 */
package de.norlerex.dev.wfc.plugin.infrared

import de.norlerex.dev.wfc.plugin.State
import de.norlerex.dev.wfc.plugin.common.BREAK
import de.norlerex.dev.wfc.plugin.common.Line
import de.norlerex.dev.wfc.plugin.common.MeterReadingException
import de.norlerex.dev.wfc.plugin.common.Result
import de.norlerex.dev.wfc.plugin.common.UIData
import de.norlerex.dev.wfc.plugin.infrared.opto.readP0Data
import de.norlerex.dev.wfc.plugin.infrared.opto.searchMeterLP
import de.norlerex.dev.wfc.plugin.infrared.opto.searchOptoDevice
import de.norlerex.dev.wfc.plugin.readUntil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import kotnexlib.containsOneOf

/**
 * password is read only when authenticate builds its request.
 */
class ResetMeterUiData(
    var password: String,
) : UIData<IOptoConnection, Unit, ResetMeterType>() {
    override val uiHandlers: List<Line<ResetMeterType>> = listOf(
        Line("Suche Optokopf", ResetMeterType.SearchOpto),
        Line("Suche Zähler", ResetMeterType.SearchMeter),
        Line("Lese P0-Daten", ResetMeterType.ReadP0Data),
        Line("Authentifizierung", ResetMeterType.Authenticate),
        Line("Rückstellung", ResetMeterType.ResetMeter),
    )

    override suspend fun run(
        connection: IOptoConnection,
        onResult: (Result<Unit, String>) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            running = true
            uiHandlers.forEach(Line<*>::reset)
            // currentHandler always names the step in progress so the catch can mark it; this
            // first lookup is outside the try, so a missing SearchOpto line throws straight out of
            // run.
            var currentHandler = requireNotNull(uiHandlers.find { it.type == ResetMeterType.SearchOpto })

            try {
                searchOptoDevice(currentHandler, connection)

                // If a later type were missing from uiHandlers, the requireNotNull failure would
                // be caught and the previous step's line marked Error.
                currentHandler = requireNotNull(uiHandlers.find { it.type == ResetMeterType.SearchMeter })
                val meterDefinition = searchMeterLP(currentHandler, connection)
                currentHandler = requireNotNull(uiHandlers.find { it.type == ResetMeterType.ReadP0Data })
                val p0Data = readP0Data(currentHandler, connection)
                currentHandler = requireNotNull(uiHandlers.find { it.type == ResetMeterType.Authenticate })
                authenticate(currentHandler, connection, meterDefinition, p0Data)
                currentHandler = requireNotNull(uiHandlers.find { it.type == ResetMeterType.ResetMeter })
                resetMeter(currentHandler, connection, meterDefinition)

                onResult(Result.Success(Unit))
            } catch (e: Exception) {
                // The failing step's line is marked, and the caller gets the failure.
                currentHandler.state = State.Error
                // Because authenticate and resetMeter rewrap every exception, a wrong password
                // reports "Fehler bei Authentifizierung", not "Passwort falsch".
                onResult(Result.Failure(e.message ?: "Fehler bei der Rückstellung"))
            } finally {
                connection.close()
                // running stays true for three seconds after close; the inner finally clears it
                // even if the delay is cancelled.
                try { delay(3000) } finally { running = false }
            }
        }
    }

    @Throws(MeterReadingException::class)
    private fun authenticate(
        currentHandler: Line<*>,
        connection: IOptoConnection,
        meterDefinition: MeterDefinition,
        p0Data: String,
    ) {
        currentHandler.state = State.Loading
        try {
            val request = buildPasswordForLastprofil(password, p0Data, meterDefinition)
            connection.write(request.toByteArray())
            val stopChars = listOf("\u0006", "\u0015", "\u0003", "[4]", "ER")
            val response = connection.inputStream.readUntil { it.containsOneOf(stopChars) }
            if (!response.contains('\u0006')) {
                throw MeterReadingException("Passwort falsch")
            } else {
                currentHandler.state = State.Success
                currentHandler.text = "Authentifizierung erfolgreich"
            }
        } catch (e: Exception) {
            throw MeterReadingException("Fehler bei Authentifizierung", e)
        }

    }

    @Throws(MeterReadingException::class)
    private fun resetMeter(
        currentHandler: Line<*>,
        connection: IOptoConnection,
        meterDefinition: MeterDefinition,
    ) {
        currentHandler.state = State.Loading
        try {
            val resetRequest = resetMeterRequest(
                meterDefinition = meterDefinition
            )
            connection.write(resetRequest.toByteArray())
            // Unlike authentication, BREAK also ends the read here.
            val stopChars = listOf("\u0006", "\u0015", "\u0003", "[4]", "ER", BREAK)
            val response = connection.inputStream.readUntil { it.containsOneOf(stopChars) }
            if (!response.contains('\u0006')) {
                throw MeterReadingException("Zähler konnte nicht zurückgesetzt werden.")
            }
            // BREAK is sent only after the reset is acknowledged; a failed write here still fails
            // the step.
            connection.write(BREAK.toByteArray())
            currentHandler.state = State.Success
            currentHandler.text = "Zähler zurückgesetzt"
        } catch (e: Exception) {
            throw MeterReadingException("Fehler beim Zurücksetzen des Zählers", e)
        }

    }
}
