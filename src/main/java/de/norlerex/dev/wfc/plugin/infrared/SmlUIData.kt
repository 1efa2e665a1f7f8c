/*
 * Reads one SML file from a meter over an optical connection as two UI steps and reports the
 * outcome through the onResult callback. run resets every line, hands the search line to
 * searchOptoDevice, then switches the current line to ReadMessages and calls readSML, so the catch
 * block marks whichever step failed as Error. readSML configures the opto device, reads the file,
 * builds a printable list of message bodies, parses the file with SmlUtils and packs text, meter
 * number and pretty-printed JSON into MeterResultSML. The finally block closes the connection, and
 * running stays true for another 3 seconds.
 */
package de.norlerex.dev.wfc.plugin.infrared

import com.bugfender.sdk.Bugfender
import com.google.gson.GsonBuilder
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.State
import de.norlerex.dev.wfc.plugin.common.Line
import de.norlerex.dev.wfc.plugin.common.MeterReadingException
import de.norlerex.dev.wfc.plugin.common.Result
import de.norlerex.dev.wfc.plugin.common.UIData
import de.norlerex.dev.wfc.plugin.infrared.opto.searchOptoDevice
import de.norlerex.dev.wfc.plugin.infrared.sml.SmlUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.openmuc.jsml.structures.ASNObject
import org.openmuc.jsml.structures.SmlMessageBody
import org.openmuc.jsml.transport.Transport
import java.io.DataInputStream
import java.io.IOException
import java.util.Arrays

class SmlUIData: UIData<IOptoConnection, MeterResultSML, SMLType>() {

    /**
     * Lines are found by type with firstOrNull, so a missing type makes requireNotNull throw
     * IllegalArgumentException, and a duplicated type leaves the later entry untouched.
     */
    override val uiHandlers = listOf<Line<SMLType>>(
        Line("Suche Optokopf", SMLType.SearchOpto),
        Line("Lese Nachrichten", SMLType.ReadMessages)
    )

    override suspend fun run(
        connection: IOptoConnection,
        onResult: (Result<MeterResultSML, String>) -> Unit
    ) = withContext(Dispatchers.IO) {
        running = true
        uiHandlers.forEach { it.reset() }

        var line = requireNotNull(uiHandlers.firstOrNull { it.type == SMLType.SearchOpto })

        try{
            searchOptoDevice(line, connection)

            // Reassigned before readSML so that a failure while reading marks ReadMessages instead
            // of the search line.
            line = requireNotNull(uiHandlers.firstOrNull { it.type == SMLType.ReadMessages })

            val sml = readSML(connection)
            onResult(Result.Success(sml))
        }catch (e: Exception){
            line.state = State.Error
            line.text = e.message ?: "Fehler"
            onResult(Result.Failure(e.message ?: "Fehler beim Auslesen der SML Daten"))
        } finally {
            //Hier immer schließen, egal ob wirklich alles erfolgreich war.
            connection.close()
            // The delay has its own try/finally so running is reset even if the coroutine is
            // cancelled during the 3-second wait.
            try { delay(3000) } finally { running = false }
        }
    }

    @Throws(MeterReadingException::class, IOException::class)
    private fun readSML(connection: IOptoConnection): MeterResultSML {
        val line = requireNotNull(uiHandlers.firstOrNull { it.type == SMLType.ReadMessages })

        return try {
            line.state = State.Loading

            // The opto device is configured through IEC1107Command before the transport reads
            // anything from the input stream.
            IEC1107Command.setSMLConfig(connection.opto)

            val transport = Transport()

            // Any failure here, such as a CRC error, goes straight to the outer catch, not the
            // inner one.
            val smlFile = transport.getSMLFile(DataInputStream(connection.inputStream))

            val messagesString = try {
                val messages = smlFile.messages
                // There is one slot per message, and Arrays.toString joins them, so two bodies
                // give "[a, b]" and zero messages give "[]".
                val messagesStrings = arrayOfNulls<String>(messages.size)

                line.text = "Verbunden mit Zähler. Nachrichten: ${messages.size}"

                line.text = "Lese Nachrichten..."
                for (i in messages.indices) {

                    // Get the content of the message
                    val smlMessageBody: SmlMessageBody = messages[i].messageBody
                    messagesStrings[i] = smlMessageBody.getChoice<ASNObject>().toString()

                    // This appends a progress line, so after three messages the text ends with
                    // lines for #1, #2 and #3.
                    line.text += "\nNachricht #${i+1} gelesen"
                }

                Arrays.toString(messagesStrings)
            } catch (e: Exception) {
                Bugfender.e(getTAG(this), "Fehler beim lesen der SML-Nachrichten\nException: ${e.message}")
                // The cause is kept, and the outer catch logs this again and rethrows it.
                throw MeterReadingException("Fehler beim Lesen der Nachrichten", e)
            }

            // Parsing starts only after every body has been turned into a string, and a parse
            // failure also reaches the outer catch.
            val sml = SmlUtils.parseSML(smlFile)

            MeterResultSML(
                messagesString,
                sml.meterNo,
                GsonBuilder().setPrettyPrinting().create().toJson(sml)
            )
        }catch (e: Exception){
            // The comparison with true treats a null message as false, so it is logged as a
            // generic SML error.
            if(e.message?.contains("wrong crc")==true) {
                Bugfender.e(getTAG(this), "SML Wrong CRC\nException: ${e.message}")
            }else{
                Bugfender.e(getTAG(this), "SML-Error\nException: ${e.message}")
            }
            // The original exception is rethrown unchanged, so run's catch sets the ReadMessages
            // line to Error.
            throw e //weiterwerfen
        }
    }

}
