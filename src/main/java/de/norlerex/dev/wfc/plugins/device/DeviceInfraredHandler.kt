/*
 * Runs an infrared meter readout through an external module. It prepares working files, writes an
 * INI-style request, has the activity call the module, then checks the status file, copies and
 * parses the result, and reports either an InfraredResult or a typed ReadoutError through
 * onFinish. The loading dialog and the DeviceCommunication instance are shared state. finish hides
 * the dialog and deletes the working folder, and every exit path of startReadout calls it.
 */
package de.norlerex.dev.wfc.plugins.device

import androidx.activity.ComponentActivity

import de.norlerex.dev.wfc.confighandler.HeaderWithKeyValue
import de.norlerex.dev.wfc.confighandler.Line
import de.norlerex.dev.wfc.confighandler.Splitter
import de.norlerex.dev.wfc.confighandler.findHeaders
import de.norlerex.dev.wfc.confighandler.splitValuesEF
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.obisCodesForDeviceRequest

import kotnexlib.ResultOf
import kotnexlib.ResultOf2

/**
 * T must be a ComponentActivity for the dialog and file copying, and a DeviceModulCaller to start
 * the module.
 */
class DeviceInfraredHandler<T: ComponentActivity>(private val activity: T) where T : DeviceModulCaller {
    private val loadingDialog = LoadingDialog(activity)
    private val deviceCommunication = DeviceCommunication()
    /**
     * Matches file separator lines made of angle brackets and tildes around a parenthesized name.
     */
    private val filesRegex = Regex("<+~+[(].*[)]~+>+")
    private val headerRegex = Regex("\\[.*]")
    /**
     * Matches meter sections such as "[#_1]", the form the request itself writes.
     */
    private val meterHeaderRegex = Regex("\\[#_\\d+]")

    fun startReadout(
        functions: List<Int>,
        order:Order,
        device: Device,
        onFinish: (ResultOf2<InfraredResult, ReadoutError>) -> Unit
    ) {
        loadingDialog.show("Vorbereitungen für Auslesung über Q4Modul...")

        // On failure no request is written, but finish still cleans up whatever was created.
        when(val retFilesAndAccess = deviceCommunication.createFilesAndCheckAccessibility()){
            is ResultOf2.Failure -> {
                finish()
                onFinish(ReadoutError.FileError(retFilesAndAccess.value).asFailure())
                return
            }
            is ResultOf2.Success -> { /*do nothing */
            }
        }
        with(deviceCommunication) {
            // The request file has to exist before callQ4Modul runs, because the module reads it.
            writeRequestFile(createDeviceInfraredRequest(functions, device))
            loadingDialog.changeLoadingText("Verarbeitung über Q4Modul läuft.\nBitte warten und die App nicht beenden.")
        }

        activity.callQ4Modul { success ->
            if (success == null) {
                onFinish(ReadoutError.Q4ModulNotInstalled.asFailure())
                finish()
                return@callQ4Modul
            }
            val statusFile = deviceCommunication.readStatusFile()
            if (!statusFile.success) {
                onFinish(ReadoutError.StateError(statusFile).asFailure())
                finish()
                return@callQ4Modul
            }

            val copyResult = deviceCommunication.copyResultFileToAppStorage(
                activity,
                DocumentType.DEVICE_INFRARED,
                order,
                device.no ?: device.id.toString()
            )

            when (copyResult){
                is ResultOf.Failure -> {
                    // Message order: the failure's message, then its throwable's message, then a
                    // fixed fallback text.
                    onFinish(ReadoutError.CopyError(copyResult.message?:copyResult.throwable?.message?:"Copy-Fehler").asFailure())
                    finish()
                    return@callQ4Modul
                }
                is ResultOf.Success<String> -> {
                    when(val result = parseRawFileResult(copyResult.value)) {
                        is ResultOf2.Failure -> {
                            onFinish(ReadoutError.ParseError(result.value).asFailure())
                            finish()
                            return@callQ4Modul
                        }
                        is ResultOf2.Success -> {

                            when(val dataResult = prepaireData(result.value, device)){
                                is ResultOf2.Failure -> {
                                    onFinish(ReadoutError.PreparationError(dataResult.value).asFailure())
                                }
                                is ResultOf2.Success -> {
                                    onFinish(dataResult.value.asSuccess())
                                }
                            }
                            // Runs after onFinish for both preparation outcomes.
                            finish()
                            return@callQ4Modul
                        }
                    }
                }
            }

        }
    }

    /**
     * Uses only the first meter section. Values come from index 3 of each line's value list.
     */
    private fun prepaireData(data: List<HeaderWithKeyValue<Line.KeyValues>>, device: Device): ResultOf2<InfraredResult, PreparationError> {
        val result = data.find { it.header.matches(meterHeaderRegex) }
            ?:return PreparationError.ResultHeaderNotFound.asFailure()

        // A missing key or fewer than four values gives an empty serial number. The meter type
        // then becomes "Unknown", with its quotes stripped otherwise.
        val serialNumber = result.lines.find { it.key == "0.0.0" }?.values?.getOrNull(3)?:""
        val meterType = result.lines.find { it.key == "MeterType" }?.values?.getOrNull(3)?.replace("\"","")?:"Unknown"

        return InfraredResult(
            meterNo = serialNumber,
            meterType = meterType,
            codes =  result.lines
                .filter { device.codes.any { code -> code.code.contains(it.key) } }
                .associate { it.key to (it.values.getOrNull(3)?.toDoubleOrNull() ?: -1.0) }
        ).asSuccess()
    }

    private fun createDeviceInfraredRequest(functions: List<Int>, device:Device):String{
        val password = device.password
        val obisCodeLines = device.obisCodesForDeviceRequest()

        // Function lines are numbered from 1 in list order.
        val functionLines = functions.mapIndexed {i, it ->
            FunctionCode.Values.createDefaultFunctionLineFromCode(i+1, it)
        }.joinToString(separator = "\n")

        // The section lines start at column zero, so trimIndent only drops the blank first and
        // last lines.
        val deviceRequest = """
[General]
Dirty=No
Meters=1

[#_1]
State=U     
MeterID=A,D,,,
LastChanges=A,U,,,""
MeterType=A,D,,UNI?,""
RTC_GET=R,U,DD.MM.YY hh:mm:ss,,""
RTC_DIF=R,U,dhms,,""
RTC_SET=R,U,dhms,,""
PWDLogin=$password
$obisCodeLines
$functionLines
        """.trimIndent()

        return deviceRequest
    }

    /**
     * Fails when no file block header contains q4data.tmp, ignoring case. Otherwise it splits that
     * block into bracketed sections and key-value lines.
     */
    private fun parseRawFileResult(raw:String):ResultOf2<List<HeaderWithKeyValue<Line.KeyValues>>, ParseError>{
        //Spalte die raw Daten auf

        val headers = Splitter.findHeaders(raw.trim().lines(), filesRegex, keepEmptyLines = true)
            .find { it.header.contains("q4data.tmp", true) }
        //Header, welche eigentlich enthalten sollte
        return if(headers == null) ParseError.Q4DataHeaderNotFound.asFailure()
        else headers.findHeaders(headerRegex).splitValuesEF().asSuccess()
    }

    private fun finish(){
        loadingDialog.hide()
        deviceCommunication.deleteFolderAndFiles()
    }
}
