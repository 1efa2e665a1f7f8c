/*
 * Runs a GSM signal-strength scan through an external module and returns the parsed scan rows.
 * startGsmReadout creates the exchange files, writes a request listing the wanted function codes,
 * then hands control to the activity's callQ4Modul. When the module returns, it reads the status
 * file, copies the result file into app storage, parses it and maps the scan rows into
 * SignalStrengthResult objects. Every outcome reaches onFinish exactly once, with failures wrapped
 * in a ReadoutError. The loading dialog and DeviceCommunication are shared across these steps, and
 * finish hides the dialog and deletes the exchange folder on every reported path.
 */
package de.norlerex.dev.wfc.plugins.device

import androidx.activity.ComponentActivity

import com.bugfender.sdk.Bugfender

import de.norlerex.dev.wfc.confighandler.HeaderWithKeyValue
import de.norlerex.dev.wfc.confighandler.Line
import de.norlerex.dev.wfc.confighandler.Splitter
import de.norlerex.dev.wfc.confighandler.findHeaders
import de.norlerex.dev.wfc.confighandler.splitValuesEF
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.TAG

import kotnexlib.ResultOf
import kotnexlib.ResultOf2
import kotnexlib.ResultOf2.Failure
import kotnexlib.ResultOf2.Success

/**
 * T must be a ComponentActivity, which the dialog and the file copy need, and a DeviceModulCaller,
 * which supplies callQ4Modul.
 */
class DeviceSignalStrengthHandler<T>(private val activity: T) where T : ComponentActivity, T : DeviceModulCaller {

    private val loadingDialog = LoadingDialog(activity)
    private val deviceCommunication = DeviceCommunication()

    /**
     * Matches file-section markers in the raw result: one or more '<', tildes, a parenthesised
     * name, tildes, one or more '>', for example "<~~(q4data.tmp)~~>".
     */
    private val filesRegex = Regex("<+~+[(].*[)]~+>+")
    /**
     * Because matches() needs the whole string, this only accepts a header that starts with '['
     * and ends with ']', such as "[General]".
     */
    private val headerRegex = Regex("\\[.*]")
    /**
     * Matches meter sections numbered with digits, such as "[#_1]", which the request itself
     * writes.
     */
    private val meterHeaderRegex = Regex("\\[#_\\d+]")
    /**
     * Keys of scan rows, such as "NETSCAN1" or "NETSCAN12"; other keys in the meter section are
     * ignored.
     */
    private val groupKeyRegex = Regex("NETSCAN\\d+")

    fun startGsmReadout(
        functions: List<Int>,
        order: Order,
        onFinish: (ResultOf2<List<SignalStrengthResult>, ReadoutError>) -> Unit
    ) {
        loadingDialog.show("Vorbereitungen für Auslesung über Q4Modul...")
        // If the files cannot be created, no request is written, the module is never called, and
        // the error goes straight to onFinish.
        deviceCommunication.createFilesAndCheckAccessibility().let {
            if (it is Failure) {
                finish()
                onFinish(Failure(ReadoutError.FileError(it.value)))
                return
            }
        }
        // Every entry in functions must be a code listed in FunctionCode.Values.all, otherwise an
        // IllegalArgumentException is thrown here before any callback runs.
        deviceCommunication.writeRequestFile(createDeviceSignalStrengthRequest(functions))

        loadingDialog.changeLoadingText("Verarbeitung über Q4Modul läuft.\nBitte warten und die App nicht beenden.")
        activity.callQ4Modul {
            // A null result from callQ4Modul is reported as the module not being installed.
            if (it == null) {
                onFinish(Failure(ReadoutError.Q4ModulNotInstalled))
                finish()
                return@callQ4Modul
            }
            // The status file is checked before the result is copied, so a failed status skips the
            // copy and the parsing.
            val stateResult = deviceCommunication.readStatusFile()
            if (!stateResult.success) {
                onFinish(Failure(ReadoutError.StateError(stateResult)))
                finish()
                return@callQ4Modul
            }
            val resultFileResult = deviceCommunication.copyResultFileToAppStorage(
                activity,
                DocumentType.DEVICE_GSM,
                order,
                order.no
            )
            when (resultFileResult) {
                is ResultOf.Failure -> {
                    // The error text is the first one available: the failure message, then the
                    // throwable's message, then the fixed "Copy-Fehler".
                    onFinish(Failure(ReadoutError.CopyError(resultFileResult.message ?: (resultFileResult.throwable?.message ?: "Copy-Fehler"))))
                    finish()
                }
                is ResultOf.Success -> {
                    val parseResult = parseRawFileResult(resultFileResult.value)
                    when (parseResult) {
                        is Failure -> {
                            onFinish(Failure(ReadoutError.ParseError(parseResult.value)))
                            finish()
                        }
                        is Success -> {
                            val prepaireResult = prepaireData(parseResult.value)
                            when (prepaireResult) {
                                is Failure -> {
                                    onFinish(Failure(ReadoutError.PreparationError(prepaireResult.value)))
                                    finish()
                                }
                                is Success -> {
                                    onFinish(Success(prepaireResult.value))
                                    finish()
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Uses only the first [#_n] section found. Each NETSCANn row's fourth value has its quotes
     * removed and is split on commas, and fields 0–7 map by position. For example,
     * "1,02,X,3,-95,-60,-78,12" gives countryCode 1, provider Vodafone, signalType X,
     * funkMastCount 3, min -95, max -60, average -78 and receivedTelegramCount 12. Rows with fewer
     * than four values are dropped. A missing field, non-numeric text or an unknown provider code
     * discards the whole list as ParseError.
     */
    private fun prepaireData(data: List<HeaderWithKeyValue<Line.KeyValues>>): ResultOf2<List<SignalStrengthResult>, PreparationError> {
        val result = data.find { meterHeaderRegex.matches(it.header) }
            ?: return Failure(PreparationError.ResultHeaderNotFound)
        return try {
            val list = result.lines.filter { groupKeyRegex.matches(it.key) }.mapNotNull { v ->
                v.values.getOrNull(3)?.replace("\"", "")?.split(",")?.let { splitted ->
                    val signal = splitted[0].toInt()
                    val provider = Provider.values().find { it.code == splitted[1] }
                            ?: throw IllegalArgumentException("Provider nicht gefunden -> ${splitted[1]}")
                    val status = splitted[2]
                    val uplink = splitted[3].toInt()
                    val downlink = splitted[4].toInt()
                    val connectionTransitions = splitted[5].toInt()
                    val receivedSignal = splitted[6].toInt()
                    val returndSignal = splitted[7].toInt()

                    SignalStrengthResult(
                        countryCode = signal,
                        provider = provider,
                        signalType = status,
                        funkMastCount = uplink,
                        minSignalStrength = downlink,
                        maxSignalStrength = connectionTransitions,
                        averageSignalStrength = receivedSignal,
                        receivedTelegramCount = returndSignal
                    )
                }
            }
            Success(list)
        } catch (e: Exception) {
            Bugfender.e(TAG, e.message)
            Failure(PreparationError.ParseError)
        }
    }


    /**
     * Builds a request with one meter section [#_1] followed by one FuncN line per code, numbered
     * from 1 in list order. For example, [402] ends with "Func1=A,U,,402,", with no trailing
     * newline.
     */
    private fun createDeviceSignalStrengthRequest(functions: List<Int>): String = StringBuilder().apply {
        appendLine("[General]")
        appendLine("Dirty=No")
        appendLine("Meters=1")
        appendLine("")
        appendLine("[#_1]")
        appendLine("State=U     ")
        appendLine("MeterID=A,D,,,")
        appendLine("LastChanges=A,U,,,\"\"")
        appendLine("MeterType=A,D,,GSM-Scan,\"\"")

        val functionsAsLine = functions.mapIndexed { index, it -> FunctionCode.Values.createDefaultFunctionLineFromCode(index + 1, it) }
        append(functionsAsLine.joinToString("\n"))
    }.toString()


    private fun parseRawFileResult(raw: String): ResultOf2<List<HeaderWithKeyValue<Line.KeyValues>>, ParseError> {
        // The trimmed raw text is split into file sections by filesRegex, ignoring case. Only the
        // section whose header contains "q4data.tmp", in any case, is then split into bracketed
        // headers with key/value lines.
        val allHeaders = Splitter.findHeaders(raw.trim().lines(), pattern = filesRegex, ignoreCase = true)
        val q4dataHeader = allHeaders.find { it.header.contains("q4data.tmp", true) }
            ?: return Failure(ParseError.Q4DataHeaderNotFound)
        val values = q4dataHeader.findHeaders(pattern = headerRegex).splitValuesEF()
        return Success(values)
    }
    /**
     * Runs after every reported outcome so the dialog never stays open and no exchange files are
     * left behind.
     */
    private fun finish() {
        loadingDialog.hide()
        deviceCommunication.deleteFolderAndFiles()
    }

}
