/*
 * Connects the app to an external radio meter-reading activity. startMultiFunkPlugin checks the
 * OPTO licence, packs the meter credentials of done orders and non-pool open orders into a
 * MeterReadingIntent, and starts it for a result. The host activity must forward its activity
 * result to manageMultiFunkResult, which parses the JSON "result" extra with Gson and passes it to
 * writeData inside a loading task. writeData either offers a free-order task or finds the matching
 * device, writes the OBIS values through writeCodes and writeFunkMeterDataToDevice, and saves the
 * order. The order field carries the matched order from writeData to the "open order" button that
 * appears after a successful write.
 */
package de.norlerex.dev.wfc.multiFunk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.TransactionTooLargeException
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import com.bugfender.sdk.Bugfender
import com.google.gson.Gson
import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity
import de.norlerex.dev.wfc.gui.dialogs.FreeOrderTaskDialogFragment
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.intents.MeterReadingIntent
import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.kotlin.runOnUiThread
import de.norlerex.dev.wfc.model.Code
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.FunkObisResult
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.Licencer
import de.norlerex.dev.wfc.services.Licences
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.services.showErrorDialogJ
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object MultiFunkManager {

    /**
     * Marks results that belong to this plugin in manageMultiFunkResult; results with any other
     * request code are reported back as unhandled.
     */
    private const val REQUEST_CODE = 8376

    /**
     * Shared between writeData and the positive button in manageMultiFunkResult. It is set before
     * the device search, so it keeps the latest result's order even when that search fails, and
     * nothing here clears it.
     */
    private var order: Order? = null

    fun startMultiFunkPlugin(activity: AppCompatActivity) {
        // Stops before any order data is loaded when the OPTO licence is missing.
        if (!Licencer.hasLicence(activity, Licences.OPTO)) {
            showErrorDialogJ(
                activity,
                "Lizenzfehler",
                "Für diese Funktion ist keine gültige Lizenz vorhanden."
            )
            return
        }

        Bugfender.d(TAG, "MultiFunkManager#startMultiFunkPlugin...")

        // Gathers the order data and starts the activity inside the loading dialog's task; the
        // lambda returns true whether or not the start succeeded.
        LoadingDialog(activity).showAsync("Lade Daten...", doWhileLoading = {
            val intent = MeterReadingIntent(activity)
            intent.putDataMultiFunk(loadOrderMultiFunkData())

            try {
                // Android throws here when the intent's extras are too large for the binder
                // transaction, and their size grows with the number of orders that
                // loadOrderMultiFunkData packs.
                activity.startActivityForResult(intent, REQUEST_CODE)
            } catch (ex: RuntimeException) {
                // Only this cause gets a message, and it is posted through runOnUiThread because
                // the surrounding block runs as the loading dialog's task.
                if (ex.cause is TransactionTooLargeException) {
                    runOnUiThread {
                        showErrorDialogJ(
                            activity,
                            "Fehler",
                            "Es sind zu viele Aufträge für die Funkauslesung vorhanden. " +
                                    "Reduzieren Sie ggf. die Aufträge oder löschen Sie bereits abgeschlossene Aufträge."
                        )
                    }
                }
            }

            true
        })
    }

    /**
     * Builds one OrderMultiFunk per order that has at least one usable device, with the flag true
     * for done orders and false for open ones; done orders come first in the list.
     */
    private fun loadOrderMultiFunkData(): List<OrderMultiFunk> {
        val orderList: MutableList<OrderMultiFunk> = mutableListOf()
        val closedOrderList = OrderDataService.getDoneOrders()
        // Pool orders are left out of the open list, so the open count in the log is taken after
        // this filter.
        val openOrderList = OrderDataService.getOpenOrders().filter { it.isFromPool.not() }

        closedOrderList.forEach { order ->
            val meterList: MutableList<OrderMultiFunk.MeterDetails> = mutableListOf()
            // Every device of a done order is included, even when its username or meter number is
            // blank.
            order.devices.forEach { device ->
                val username = device.getUsernameOrMeterNumber().default_("")
                val password = device.password ?: ""
                meterList.add(OrderMultiFunk.MeterDetails(username, password))
            }

            // Orders without devices are skipped, so the plugin never receives an empty entry.
            if (meterList.isNotEmpty()) {
                orderList.add(OrderMultiFunk(meterList, order.no, true))
            }
        }

        openOrderList.forEach { order ->
            val meterList: MutableList<OrderMultiFunk.MeterDetails> = mutableListOf()
            // Open orders keep only devices with a non-blank identifier, and an open order whose
            // identifiers are all blank is dropped. For example, devices "" and "5501" give one
            // entry holding only "5501".
            order.devices.filter { it.getUsernameOrMeterNumber().isNotBlank() }.forEach { device ->
                val username = device.getUsernameOrMeterNumber()
                val password = device.password ?: ""
                meterList.add(OrderMultiFunk.MeterDetails(username, password))
            }

            if (meterList.isNotEmpty()) {
                orderList.add(OrderMultiFunk(meterList, order.no, false))
            }
        }


        // Both order counts are the sizes of the input lists, while Gesamt is the number of
        // entries actually sent, which can be smaller.
        val message = "MultiFunkManager#loadOrderMultiFunkData - fertige Aufträge = ${closedOrderList.size}, offene Aufträge = ${openOrderList.size}, Gesamt = ${orderList.size}"
        Bugfender.d(TAG, message)


        // Each qualifying order appears once; with two qualifying orders the plugin receives two
        // entries.
        return orderList
    }

    /**
     * Returns true whenever the request code is this plugin's, whether or not the reading
     * succeeded, and false otherwise so the caller can route the result elsewhere.
     */
    fun manageMultiFunkResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        activity: AppCompatActivity
    ): Boolean {
        if (requestCode == REQUEST_CODE) {
            // A cancelled result or a missing intent falls through to the generic error dialog.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                val dataToParse =
                    intent.getStringExtra("result")

                // A missing or blank result extra ends handling here with an error dialog, and
                // nothing is parsed.
                if (dataToParse.isNullOrBlank()) {
                    showDialog(
                        activity,
                        R.string.error,
                        "Es wurden keine Daten ausgelesen."
                    )
                    return true
                }

                try {
                    val loadingDialog = LoadingDialog(activity)
                    // JSON parsing and writing run as the loading task, and its Boolean? result
                    // arrives in finished. There, null means the free-order path was taken, true
                    // means the order was saved, and false means an error that was already shown
                    // or logged.
                    loadingDialog.showAsync(
                        doWhileLoading = {
                            val multiFunkResult =
                                Gson().fromJson(dataToParse, MultiFunkResult::class.java)

                            writeData(
                                activity = activity,
                                meterResult = multiFunkResult
                            )
                        },
                        finished = { finished ->
                            when (finished) {
                                null -> {
                                    Bugfender.d(
                                        TAG,
                                        "MultiFunkManager#manageMultiFunkResult - Funkauslesung mit freiem Auftrag abgeschlossen."
                                    )
                                }
                                // The open button reads the order field that writeData set during
                                // this run.
                                true -> {
                                    AlertDialog.Builder(activity)
                                        .setTitle("Auftrag öffnen")
                                        .setMessage("Die ausgelesenen Daten wurden erfolgreich geschrieben. Möchten Sie den Auftrag direkt öffnen?")
                                        .setPositiveButton("Öffnen") { dialog, _ ->
                                            val openOrder = order

                                            // The error is logged both when no order is stored and
                                            // when startProcessOrError returns null.
                                            if (openOrder == null
                                                || ProzKonManager.startProcessOrError(
                                                    activity,
                                                    openOrder,
                                                    true
                                                ) == null
                                            ) {
                                                Bugfender.e(
                                                    TAG,
                                                    "MultiFunkManager#manageMultiFunkResult - Order ist null. Daher kann der Auftrag nicht geöffnet werden."
                                                )
                                            }

                                            dialog.dismiss()
                                        }
                                        .setNegativeButton("Fertig") { dialog, _ ->
                                            dialog.dismiss()
                                        }
                                        .setCancelable(false)
                                        .show()
                                }
                                else -> {
                                    // Reached only for false, because null and true have their own
                                    // branches.
                                    Toast.makeText(
                                        activity,
                                        "Funkauslesung wurde nicht erfolgreich beendet",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    Bugfender.w(
                                        TAG,
                                        "MultiFunkManager#manageMultiFunkResult-LoadingDialog#finished - Irgendwo gab es ein Problem. Sollte vorher geloggt worden sein."
                                    )
                                }
                            }
                        }
                    )
                } catch (ex: Exception) {
                    showDialog(
                        activity,
                        R.string.error,
                        "Fehler beim Verarbeiten der Daten. Message: ${ex.message}"
                    )
                }
            } else {
                showErrorDialogJ(activity, R.string.error, R.string.error_multi_funk)
            }

            return true
        } else {
            return false
        }
    }

    /**
     * Returns null when the reading goes to a free order, false when it cannot be written, and
     * true after the order has been updated and backed up.
     */
    private fun writeData(
        activity: Activity,
        meterResult: MultiFunkResult
    ): Boolean? {
        val order = meterResult.order

        // A result with no order or with status NOT_FOUND is stored as a file and offered as a
        // free order instead of being written to a device.
        if (order == null || meterResult.status == Status.NOT_FOUND) {
            Bugfender.i(
                TAG,
                "MultiFunkManager#writeData - Erzeuge freien Auftrag für MultiFunk Ergebnis"
            )

            // The free-order dialog needs the fragment manager, which becomes reachable through
            // the smart cast to LeftDrawerActivity.
            if (activity !is LeftDrawerActivity) {
                runOnUiThread {
                    showDialog(
                        activity,
                        R.string.error,
                        "Interner Fehler. Falsche Activity für freien Auftrag vorhanden."
                    )
                }
                return false
            }

            // The raw file is written before the AUFGABE licence check, so it exists even when the
            // licence is missing and no dialog opens.
            val file = storeDataInFile(activity, meterResult.data, meterResult.meterNo)

            runOnUiThread {
                if (Licencer.hasLicenceAndShowErrorOnMissing(activity, Licences.AUFGABE)) {
                    FreeOrderTaskDialogFragment(null, activity, arrayListOf(file.absolutePath), meterResult.meterNo)
                        .show(
                            activity.supportFragmentManager,
                            "FreeOrderTaskDialogFragment"
                        )
                }
            }

            return null
        }


        this.order = order

        Bugfender.i(TAG, "MultiFunkManager#writeData - Suche eindeutigen Zähler")
        // CLEARLY_FOUND requires exact, case-sensitive equality with meterNo; any other status
        // takes the first device whose identifier contains meterNo, ignoring case.
        if (meterResult.status == Status.CLEARLY_FOUND) {
            //Zähler direkt gefunden, also die gleiche Zählernummer/Benutzername
            val device = order
                .devices
                .firstOrNull { it.getUsernameOrMeterNumber() == meterResult.meterNo }

            if (device == null) {
                runOnUiThread {
                    showDialog(
                        activity,
                        R.string.error,
                        "Es konnte kein passendes Gerät für die Auslesung gefunden werden."
                    )
                }
                return false
            }

            writeCodes(
                activity = activity,
                order = order,
                device = device,
                rawData = meterResult.data,
                parsedData = meterResult.getDataParsed(order)
            )
        } else {
            Bugfender.i(TAG, "MultiFunkManager#writeData - Suche ähnlichen Zähler")
            // For example, meterNo "ab12" matches the identifier "XAB123", and the first such
            // device in list order wins.
            val device = order
                .devices
                .firstOrNull { it.getUsernameOrMeterNumber().contains(meterResult.meterNo, true) }

            if (device == null) {
                runOnUiThread {
                    showDialog(
                        activity,
                        R.string.error,
                        "Es konnte kein passendes Gerät für die Auslesung gefunden werden."
                    )
                }
                return false
            }

            writeCodes(
                activity = activity,
                order = order,
                device = device,
                rawData = meterResult.data,
                parsedData = meterResult.getDataParsed(order)
            )
        }

        // Runs after either branch's writeCodes, including when the parsed data was null and only
        // the raw reading was stored.
        OrderDataService.updateOrder(order)
        OrderDataService.addBackUpData(order)

        return true
    }

    fun writeCodes(
        activity: Activity,
        order: Order,
        device: Device,
        rawData: String,
        parsedData: List<FunkObisResult>?
    ) {
        // The raw data is saved as an OPTO_FUNK document for the device before the null check, so
        // it is kept even when nothing could be parsed.
        ImageDataService.getInstance()
            .saveMeterReading(order, rawData, DocumentType.OPTO_FUNK, device.no)

        // Called from the loading task in writeData, so this dialog is shown with
        // runOnUiThread.
        if (parsedData == null) {
            runOnUiThread {
                showDialog(
                    activity = activity,
                    msgId = R.string.error,
                    msg = "Fehler. Keine Daten vorhanden, die gespeichert werden können."
                )
            }
            return
        }

        device.writeFunkMeterDataToDevice(parsedData, order)
    }

    /**
     * Updates the values of codes the device already has and collects new codes for unmatched
     * results, adding them only under the branch and settings rules below.
     */
    fun Device.writeFunkMeterDataToDevice(
        parsedData: List<FunkObisResult>,
        order: Order
    ) {
        // Picks the first recoding entry for the order's branch whose map is not empty, or null if
        // there is none.
        val recoding = SettingsService.getSettings()
            .branchObisRecodingList
            .stream()
            .filter { (branch, map) ->
                if (branch == order.branch && map.isNotEmpty()) {
                    return@filter true
                }

                return@filter false
            }
            .findFirst()
            .orElse(null)

        val newCodes: MutableList<Code> = mutableListOf()

        parsedData.forEach { result ->
            var isAlreadyInList = false
            // Compares each code string with formatedObisCode exactly, and only the first matching
            // code is updated.
            for (code in this.codes) {

                if (code.code == result.formatedObisCode) {
                    code.setValueFromPlugin(result.value.toDouble())
                    isAlreadyInList = true
                    break
                }
            }

            // With a recoding entry, only results that have a mapping become new codes; without
            // one, every unmatched result becomes a new code.
            if (isAlreadyInList.not() && (recoding != null && result.hasMapping())) {
                val newCode = Code(result.formatedObisCode)
                newCode.setValueFromPlugin(result.value.toDouble())
                newCode.isNewAddedCodeFromMeterReading = true

                newCodes.add(newCode)
            } else if (isAlreadyInList.not() && recoding == null) {
                val newCode = Code(result.formatedObisCode)
                newCode.setValueFromPlugin(result.value.toDouble())
                newCode.isNewAddedCodeFromMeterReading = true

                newCodes.add(newCode)
            }

            Bugfender.d(
                TAG,
                "OptoComponent#onFunkResult - existiert bereits = $isAlreadyInList; Mapping für aktuellen Branch(${order.branch}) verfügbar = ${recoding != null}; Mapping für OBIS-Code vorhanden = ${result.hasMapping()}"
            )
        }

        // New codes are kept when a recoding entry exists or automatic adding is enabled. For
        // example, with no recoding entry and the setting off, unmatched results are collected and
        // then discarded, while matched codes are still updated.
        if (recoding != null || SettingsService.getSettings().isAutomaticAddCodeForFunk) {
            this.codes.addAll(newCodes)
        }
    }

    /**
     * Names the file after the document type, the meter number and a millisecond timestamp, and
     * writes it to the app's external MeterReading directory.
     */
    fun storeDataInFile(context: Context, data: String, meterNo: String): File {
        val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.GERMANY)
        val fileName = "${0}_${DocumentType.OPTO_FUNK}_${meterNo}_${simpleDateFormat.format(Calendar.getInstance().time)}"

        val path = context.getExternalFilesDir("MeterReading")
        val file = File(path, "$fileName.txt")

        // A write failure is only logged; the File is returned anyway and may not exist on disk.
        try {
            file.writeText(data)
        } catch (ex: Exception) {
            val msg = "MultiFunkManager#storeDataInFile, ex=$ex"
            Bugfender.e(TAG, msg)
        }

        return file
    }
}

//Benutzername (falls in den Einstellungen aktiviert und nicht leer), sonst Zählernummer; nie null
fun Device.getUsernameOrMeterNumber(): String {
    // Null and blank user names both fall back to the meter number. For example, userName "  "
    // with no "7700" gives "7700".
    val usernameOrMeterNumber: String? = if (SettingsService.getSettings().useUsernameForFunkSearch) {
        userName?.ifBlank { no } ?: no
    } else {
        no
    }

    // Reached only when the meter number itself is null; the empty string lets the blank filter
    // for open orders drop the device.
    if (usernameOrMeterNumber == null) {
        val msg = "Daten für Multifunk sind null. Darf eigentlich nicht sein. username=$userName, zählernummer=$no, geräteaktion=$option"
        Bugfender.d(TAG, msg)
        return ""
    }

    return usernameOrMeterNumber
}
