/*
 * Reads tariff data from a meter over an optical connection in three UI steps and reports the
 * result through onResult. run resets every line, then passes each step's line to
 * searchOptoDevice, searchMeter and readData in turn, reassigning line before each call so that a
 * failure marks the active step. Blank data counts as a failure. On success the data, the meter's
 * raw definition and getMeterNr(data) go into MeterResultTarif, and the finally block closes the
 * connection and clears running after 3 seconds.
 */
package de.norlerex.dev.wfc.plugin.infrared

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.State
import de.norlerex.dev.wfc.plugin.common.Line
import de.norlerex.dev.wfc.plugin.common.MeterReadingException
import de.norlerex.dev.wfc.plugin.common.Result
import de.norlerex.dev.wfc.plugin.common.UIData
import de.norlerex.dev.wfc.plugin.infrared.opto.readData
import de.norlerex.dev.wfc.plugin.infrared.opto.searchMeter
import de.norlerex.dev.wfc.plugin.infrared.opto.searchOptoDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class TarifUIData: UIData<IOptoConnection, MeterResultTarif, TarifType>() {

    /**
     * Each type must appear once, because run looks lines up by type and requireNotNull throws
     * when one is missing.
     */
    override val uiHandlers = listOf<Line<TarifType>>(
        Line("Suche Optokopf", TarifType.SearchOptoDevice),
        Line("Suche Zähler", TarifType.SearchMeter),
        Line("Lese Daten", TarifType.ReadData)
    )

    override suspend fun run(
        connection: IOptoConnection,
        onResult: (Result<MeterResultTarif, String>) -> Unit
    ) = withContext(Dispatchers.IO) {
        running = true
        uiHandlers.forEach { it.reset() }

        var line = requireNotNull(uiHandlers.firstOrNull { it.type == TarifType.SearchOptoDevice })

        try{
            searchOptoDevice(line, connection)
            line = requireNotNull(uiHandlers.firstOrNull { it.type == TarifType.SearchMeter })
            val meter = searchMeter(line, connection)
            line = requireNotNull(uiHandlers.firstOrNull { it.type == TarifType.ReadData })
            val data = readData(line, connection)
            // Empty or whitespace-only data is turned into an error instead of an empty result.
            if(data.isBlank()){
                throw MeterReadingException("Keine Daten empfangen")
            }

            onResult(Result.Success(MeterResultTarif(
                data,
                meter.rawMeterDefinition,
                getMeterNr(data)
            )))
        }catch (e: Exception){

            // This is the step whose call threw, for example SearchMeter when searchMeter fails.
            line.state = State.Error
            line.text = e.message ?: "Fehler"
            Bugfender.e(getTAG(this), "Fehler beim Auslesen der Tarifdaten\nException: ${e.message}")
            onResult(Result.Failure(e.message ?: "Fehler beim Auslesen der Tarifdaten"))

        } finally{//Hier immer schließen, egal ob wirklich alles erfolgreich war.
            connection.close()
            // The delay sits inside try/finally so that cancellation during the wait still resets
            // running.
            try { delay(3000) } finally { running = false }
        }
    }

}
