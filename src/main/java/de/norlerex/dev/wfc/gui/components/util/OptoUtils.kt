/*
 * Processes what an optical meter-reading plugin returns for an order. createTempFile must first
 * leave one .tmp marker named type_deviceId_orderNo in the MeterReading external files directory.
 * handleOptoIntentResult then reads and deletes it through getDataFromTempFile to learn the
 * reading type and device. checkDeviceNo may ask the user to settle a differing device number
 * before the raw text reaches the handler for its type. The handlers store the raw reading through
 * ImageDataService, and the SML, tariff and Funk handlers also write parsed values into the
 * device's codes.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context

import com.bugfender.sdk.Bugfender
import com.google.gson.Gson

import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.components.OptoComponent
import de.norlerex.dev.wfc.gui.dialogs.ChooseDeviceNoDialog
import de.norlerex.dev.wfc.kotlin.isNotNullOrBlank
import de.norlerex.dev.wfc.meterReading.IEC1107Interpreter
import de.norlerex.dev.wfc.model.Code
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.multiFunk.MultiFunkManager
import de.norlerex.dev.wfc.other.FunkObisResult
import de.norlerex.dev.wfc.other.ResultOf
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.manager.DBHelper
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.services.showErrorDialogJ

import java.io.File
import java.io.IOException

import kotnexlib.compress

object OptoUtils {

    fun handleOptoIntentResult(
        activityV2: ProcessConfigurationActivityV2,
        optoResult: OptoComponent.OptoResult,
        order: Order
    ) {
        Bugfender.i(TAG, "Plugin Ergebnis wird verarbeitet.")

        // A failed plugin run is dropped without a log entry, and the marker file stays in place
        // until createTempFile clears it.
        if(!optoResult.successful) return

        // Without a readable marker there is no type or device to file the reading under, so
        // nothing is stored.
        val (type, device) = getDataFromTempFile(order, activityV2) ?: run {
            Bugfender.e(TAG, "Fehler beim lesen der TEMP-Datei. Opto-Daten werden nicht gespeichert.\nError:${optoResult.returnErrorMsg}")
            return
        }

        // This type has no response data; the marker is already deleted and the order is not
        // saved.
        if(type == OptoType.OtherWithoutResponseFile) return

        Bugfender.i(TAG, "Plugin Rohdaten für ${type.name} komprimiert: " + optoResult.returnRaw.compress())

        // The reading is applied only after the device number check, which may first show a
        // dialog; the order is therefore saved in the callback, after the reading is applied.
        checkDeviceNo(activityV2, device, optoResult.returnMeterId) {
            when(type) {
                OptoType.Sml -> onSmlResult(optoResult.returnRaw, device, order)
                OptoType.Tarif -> onTarifResult(optoResult.returnRaw, device, order)
                OptoType.Load -> onLoadResult(activityV2, optoResult.returnRaw, order, device)
                OptoType.Funk -> onFunkResult(activityV2, optoResult.returnRaw, order, device)
                OptoType.OtherWithoutResponseFile -> Unit
            }
            DBHelper.updateOrder(order)
        }
    }

    /**
     * Takes the text between [PDATA] and the next [, or from the start when [PDATA] is missing. It
     * reports corruption if any line, cut before its last ( and trimmed, is a digits-only bracket
     * group. Example: (12)(34) leaves (12), which matches, so the profile is corrupt; 0.0.0(12)
     * leaves 0.0.0, and a lone (12) leaves an empty string, and neither matches.
     */
    fun isLoadCorrupted(rawData: String): Boolean {
        return rawData.substringAfter("[PDATA]")
            .substringBefore("[")
            .lines().firstOrNull {
                it.substringBeforeLast("(").trim().matches("\\(\\d*\\)".toRegex())
            } != null
    }

    /**
     * A null reading shows an error and stores nothing. A corrupt profile is stored only if the
     * user picks Behalten, and that choice arrives after handleOptoIntentResult has already saved
     * the order.
     */
    fun onLoadResult(activity: ProcessConfigurationActivityV2, rawData: String?, order: Order, device: Device) {
        if(rawData == null) {
            showErrorDialogJ(
                activity,
                title = "Fehler",
                message = "Keine Daten empfangen aus der aktuellen Auslesung."
            )
            return
        }

        if(OptoUtils.isLoadCorrupted(rawData)) {
            Bugfender.i(TAG, "LPA Daten sind wohl korrupt. Frage erneut nach.")
            showDialog(
                activity,
                null,
                title = "Lastprofil defekt",
                message = "Das Lastprofil scheint nicht korrekt zu sein. Bitte starten Sie die Auslesung erneut." +
                        " Möchten Sie die Daten trotzdem behalten?",
                cancelable = false,
                onPosBtnText = "Behalten",
                onNegBtnText = "Löschen",
                onPosClick = { _, _ ->
                        ImageDataService.getInstance().saveMeterReading(order, rawData, DocumentType.OPTO_LOAD, device.no)
                },
                onNegClick = { _, _ -> }
            )
        } else {
            ImageDataService.getInstance().saveMeterReading(order, rawData, DocumentType.OPTO_LOAD, device.no)
        }

    }

    /**
     * Returns null when the directory is unavailable, holds no .tmp file, names an unknown type or
     * refers to a device id not in the order; in the last two cases the marker is not deleted.
     * With several markers only the first one listed is read.
     */
    fun getDataFromTempFile(order: Order, context: Context): Pair<OptoType, Device>? {
        val tempFiles = context.getExternalFilesDir("MeterReading")
            ?.listFiles()
            ?.filter { f -> f.extension == "tmp" }

        if(tempFiles?.isEmpty() != false) {
            Bugfender.e(TAG, "Es gibt mehr als eine TEMP-Datei für Opto. Das darf eigentlich nicht sein!")
            return null
        }
        val file = tempFiles.first()
        // The name splits on underscores into type name and device id: Load_17_4711 gives
        // OptoType.Load and device id 17. A non-numeric second part throws NumberFormatException.
        val tempFileInfo = file.nameWithoutExtension.split("_")
        val optoType = OptoType.values().firstOrNull {
            tempFileInfo[0] == it.name
        } ?: return null

        val device = order.devices.filter { d: Device ->
            d.id == tempFileInfo[1].toInt()
        }.firstOrNull() ?: return null

        file.delete()

        return optoType to device
    }

    /**
     * Earlier .tmp markers are deleted first, so getDataFromTempFile finds only the marker for the
     * reading about to start.
     */
    @Throws(IOException::class)
    fun createTempFile(context: Context, optoType: OptoType, device: Device, order: Order) {
        val dirMeterReading = context.getExternalFilesDir("MeterReading")
        dirMeterReading?.listFiles()?.filter { f -> f.extension == "tmp" }?.forEach {
            it.delete()
        }
        File(dirMeterReading, "${optoType.name}_${device.id}_${order.no}.tmp").createNewFile()
    }

    /**
     * The raw SML text is saved before parsing, so it is kept even when the JSON cannot be read.
     */
    fun onSmlResult(data: String, device: Device, order: Order) {
        ImageDataService.getInstance().saveMeterReading(order, data, DocumentType.OPTO_SML, device.no)
        // Uses the first recoding entry for the order's branch that has a non-empty mapping, or
        // null when there is none.
        val branchRecoding = SettingsService.getSettings().branchObisRecodingList
            .firstOrNull { (branch, recoding) -> branch == order.branch && recoding.isNotEmpty() }

        try {
            val smlResult = Gson().fromJson(data, SML::class.java)
            val codesToAdd = mutableListOf<Code>()
            // A parsed code updates the device code equal to its formatted OBIS code; a
            // non-numeric value keeps the current value.
            smlResult.codes.forEach { code ->
                val existingCode = device.codes.firstOrNull { it.code == code.getFormatedObisCode(branchRecoding) }?.also {
                    it.setValueFromPlugin(code.value.toDoubleOrNull() ?: it.value)
                }
                Bugfender.d(TAG, "OptoComponent#onFunkResult - existiert bereits = ${existingCode != null}; " +
                        "Mapping für aktuellen Branch(${order.branch}) verfügbar = ${branchRecoding != null}; " +
                        "Mapping für OBIS-Code vorhanden = ${code.hasMapping(branchRecoding)}")
            }

            if (branchRecoding != null || SettingsService.getSettings().isAutomaticAddCodeForFunk) {
                device.codes.addAll(codesToAdd)
            }

            device.reloadCodesViewIfAvailable()
        } catch (e: Exception) {
            Bugfender.e(TAG, "Fehler beim interpretieren der SML-Datan: $data. Daten werden nicht interpretiert und RAW gespeichert." +
                    "\nException: ${e.message}")
        }
    }

    fun onTarifResult(data: String, device: Device, currentOrder: Order) {
        ImageDataService.getInstance().saveMeterReading(currentOrder, data, DocumentType.OPTO_TARIF, device.no)
        val branchRecoding = SettingsService.getSettings().branchObisRecodingList
            .firstOrNull { (branch, recoding) -> branch == currentOrder.branch && recoding.isNotEmpty() }
        try {
            when(val result = IEC1107Interpreter.parseGoerlitzData(data)) {
                is ResultOf.Failure -> {
                    Bugfender.e(TAG, "Fehler beim interpretieren der IEC-Tarifdatan: $data. Daten werden nicht interpretiert und RAW gespeichert.")
                }
                is ResultOf.Success -> {
                    result.value.data.forEach {
                        // Entries whose raw text before ( contains * never match. Other entries
                        // match a device code whose part after : equals the recoded OBIS code, so
                        // 1-1:1.8.0 compares as 1.8.0. An entry without an OBIS code matches
                        // nothing.
                        val existingCode = device.codes.firstOrNull { code ->
                            if(it.raw.substringBefore("(")
                                    .contains("*")) false
                            else
                                code.code.substringAfter(":") == it.obisCode?.getValueRecoded(branchRecoding)
                        }.also { code ->
                            code?.setValueFromPlugin(it.value.toDoubleOrNull() ?: code.value)
                        }

                    }
                    device.reloadCodesViewIfAvailable()
                }
            }
        } catch (ex: Exception) {
            Bugfender.e(TAG, "Fehler beim interpretieren der IEC-Tarifdatan: $data. Daten werden nicht interpretiert und RAW gespeichert.")
        }
    }

    fun onFunkResult(
        activity: ProcessConfigurationActivityV2,
        data: String,
        order: Order,
        device: Device
    ) {
        ImageDataService.getInstance().saveMeterReading(order, data, DocumentType.OPTO_FUNK, device.no)
        val branchRecoding = SettingsService.getSettings().branchObisRecodingList.stream()
            .filter { (branch, recoding) -> branch == order.branch && recoding.isNotEmpty() }
            .findFirst()
            .orElse(null)
        // When the raw text yields no Funk results, an error dialog is shown and the codes stay
        // unchanged; the raw data is already stored.
        val funkData = FunkObisResult.getFunkMeterResultsFromRawSource(data, branchRecoding) ?: run {
            showErrorDialogJ(
                activity,
                title = R.string.error,
                message = R.string.error_parse_funk_data
            )
            return
        }

        with(MultiFunkManager) { device.writeFunkMeterDataToDevice(funkData, order) }
        device.reloadCodesViewIfAvailable()
    }

    /**
     * Opens the device number dialog only if the setting does not ignore differences and the
     * plugin reported a non-blank number that differs from device.no ignoring case, so ab123
     * against AB123 counts as equal. The dialog cannot be cancelled and holds onFinished, so the
     * reading waits for the user's choice; otherwise onFinished runs at once.
     */
    fun checkDeviceNo(activity: ProcessConfigurationActivityV2, device: Device, newDeviceNo: String?, onFinished: () -> Unit) {
        if(!SettingsService.getSettings().ignoreDifferentDeviceNo
            && newDeviceNo.isNotNullOrBlank()
            && !device.no.equals(newDeviceNo, true))
            activity.run {
                ChooseDeviceNoDialog(device, newDeviceNo!!, onFinished).apply {
                    isCancelable = false
                    show(activity.supportFragmentManager, "ChooseDeviceNoDialogTag")
                }
            }

        else
            onFinished()
    }

}
