/*
 * Reads a load profile and tariff data from a meter over an optical connection as a fixed sequence
 * of steps. Each step reports progress through its own Line in uiHandlers. run resets all lines,
 * then searches for the optical head, queries the meter, reads P0 data, authenticates, reads the
 * load profile, queries again and reads the tariff data. The mutable line variable follows the
 * step in progress, so a failure marks that step as Error. Both reads go into one MeterResultLP
 * passed to onResult, and the connection is closed whatever the outcome.
 */
package de.norlerex.dev.wfc.plugin.infrared

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.plugin.State
import de.norlerex.dev.wfc.plugin.addDays
import de.norlerex.dev.wfc.plugin.common.BREAK
import de.norlerex.dev.wfc.plugin.common.Line
import de.norlerex.dev.wfc.plugin.common.MeterReadingException
import de.norlerex.dev.wfc.plugin.common.Result
import de.norlerex.dev.wfc.plugin.common.UIData
import de.norlerex.dev.wfc.plugin.common.checkBCC
import de.norlerex.dev.wfc.plugin.infrared.opto.readData
import de.norlerex.dev.wfc.plugin.infrared.opto.readP0Data
import de.norlerex.dev.wfc.plugin.infrared.opto.searchMeter
import de.norlerex.dev.wfc.plugin.infrared.opto.searchMeterLP
import de.norlerex.dev.wfc.plugin.infrared.opto.searchOptoDevice
import de.norlerex.dev.wfc.plugin.readUntil
import kotnexlib.containsOneOf
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * By default the range starts 30 days before construction and ends at construction; both dates go
 * into the load-profile request.
 */
class LastprofilUIData(val allowPasswordChange: Boolean, var password: String, val allowManualTimeSet: Boolean, var dateStart: Date = Date().addDays(-30), var dateEnd: Date = Date()) : UIData<IOptoConnection, MeterResultLP, LPType>() {
    override val uiHandlers: List<Line<LPType>> = listOf(
            Line(initText = "Suche Optokopf", type = LPType.SearchOptoDevice),
            Line(initText = "Sende Anfrage an Zähler", type = LPType.SearchMeter),
            Line(initText = "Lese P0-Daten", type = LPType.ReadP0Data),
            Line(initText = "Authentifizierung", type = LPType.Authenticate),
            Line(initText = "Lese Daten", type = LPType.ReadData),
            Line(initText = "Sende Anfrage an Zähler", type = LPType.SearchMeterTarif),
            Line(initText = "Lese Tarifdaten", type = LPType.ReadDataTarif))


    /**
     * running stays true until three seconds after the connection closes, and the inner finally
     * clears it even if that delay is cancelled.
     */
    override suspend fun run(connection: IOptoConnection, onResult: (result: Result<MeterResultLP, String>) -> Unit) = withContext(Dispatchers.IO) {
        running = true
        uiHandlers.forEach {
            it.reset()
        }
        // requireNotNull throws if a step type is missing from uiHandlers.
        var line = requireNotNull(uiHandlers.find { it.type == LPType.SearchOptoDevice })
        try {
            try {

                searchOptoDevice(line, connection)

                line = requireNotNull(uiHandlers.find { it.type == LPType.SearchMeter })
                val meterDefinition = searchMeterLP(line, connection)

                line = requireNotNull(uiHandlers.find { it.type == LPType.ReadP0Data })
                val p0Data = readP0Data(line, connection)

                line = requireNotNull(uiHandlers.find { it.type == LPType.Authenticate })
                authenticate(line, connection, meterDefinition, p0Data)

                line = requireNotNull(uiHandlers.find { it.type == LPType.ReadData })
                val r1 = readDataLPA(line, connection)
                delay(500)

                line = requireNotNull(uiHandlers.find { it.type == LPType.SearchMeterTarif })
                searchMeter(line, connection, 2)
                line = requireNotNull(uiHandlers.find { it.type == LPType.ReadDataTarif })
                val r2 = readData(line, connection)
                // r2, the tariff data, is the first argument and also supplies the meter number;
                // r1, the load profile, comes second.
                onResult(Result.Success(MeterResultLP(r2, r1, meterDefinition.rawMeterDefinition, getMeterNr(r2))))
            } catch (e: Exception) {
                line.state = State.Error
                line.text = e.message ?: "Fehler"
                Bugfender.e(TAG, "Fehler beim Auslesen des Lastprofils\nException: ${e.message}")
                onResult(Result.Failure(e.message ?: "Fehler beim Auslesen der Tarifdaten"))
            }
        } finally {
            connection.close()
            try { delay(3000) } finally { running = false }
        }
    }


    @Throws(MeterReadingException::class)
    private fun authenticate(line: Line<*>, connection: IOptoConnection, meterDefinition: MeterDefinition, p0Data: String) {
        line.state = State.Loading
        try {
            connection.write(buildPasswordForLastprofil(password, p0Data, meterDefinition).toByteArray())
            // Read until ACK, NAK, ETX, an error reply or a break arrives
            val endings = listOf("\u0006", "\u0015", "\u0003", "[4]", "ER", BREAK)
            val result = connection.inputStream.readUntil {
                    it.containsOneOf(endings)
                }
            // Only an ACK counts as success; NAK, ETX, an error reply or a break all lead to
            // "Passwort falsch".
            if (!result.contains('\u0006')) {
                throw MeterReadingException("Passwort falsch")
            }
            line.state = State.Success
            line.text = "Authentifizierung erfolgreich"
            // The load-profile request is sent here, right after authentication, so readDataLPA
            // only has to read the reply.
            IEC1107Command.requestLp(connection, dateStart, dateEnd, meterDefinition.lpProtokoll)
        } catch (e: Exception) {
            throw MeterReadingException("Fehler bei Authentifizierung", e)
        }
    }


    @Throws(MeterReadingException::class)
    private fun readDataLPA(line: Line<LPType>, connection: IOptoConnection) : String {
        line.state = State.Loading
        try {
            // The timeout is 600000 ms, which is ten minutes.
            val result = connection.inputStream.readUntil("\u0003", 600000L)
            line.text = "Prüfe Daten"
            // On a block check mismatch the line is set to Error here, and the catch below rewraps
            // the exception as "Fehler beim Lesen der Daten".
            if (!checkBCC(result)) {
                Bugfender.e(TAG, "BCC-Check fehlgeschlagen")
                line.state = State.Error
                throw MeterReadingException("BCC-Check fehlgeschlagen")
            }
            line.state = State.Success
            line.text = "Daten erfolgreich gelesen"

            return result
        } catch (e: Exception) {
            throw MeterReadingException("Fehler beim Lesen der Daten", e)
        }
    }
}
