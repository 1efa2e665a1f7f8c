/*
 * Requests GSM signal strength readings for the order and appends each successful result as a line
 * in the view and as an entry in the order's `levelMeasurements`. Readings are started only from
 * the "new" button. Stored files are looked up as `DEVICE_GSM` documents keyed by the order and
 * its number. The files icon opens a single file directly or lets the user choose among several.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.view.View
import android.widget.Toast

import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.components.OptoComponent
import de.norlerex.dev.wfc.gui.components.util.DeviceSignalStrengthDatabinding
import de.norlerex.dev.wfc.gui.components.util.DeviceSignalStrengthView
import de.norlerex.dev.wfc.gui.dialogs.MeterReadingDialog
import de.norlerex.dev.wfc.plugins.device.DeviceSignalStrengthHandler
import de.norlerex.dev.wfc.plugins.device.FunctionCode
import de.norlerex.dev.wfc.plugins.device.SignalStrengthResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.showErrorDialogJ

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotnexlib.ResultOf2

class DeviceSignalStrengthComponent(
    val activityV2: ProcessConfigurationActivityV2,
    val stack: PcObjStack,
    databindingMap: DatabindingMap
) :KotlinComponentV2<DeviceSignalStrengthView, DeviceSignalStrengthDatabinding>(
    DeviceSignalStrengthView(activityV2),
    DeviceSignalStrengthDatabinding(databindingMap, stack),
) {
    private val deviceSignalStrengthHandler = DeviceSignalStrengthHandler<ProcessConfigurationActivityV2>(activityV2)

    init {
        viewHolder.btnNew.setOnClickListener {
            // Each press starts a separate readout, so successful results keep accumulating rather
            // than replacing earlier ones.
            requestGsmData()
        }

        /**
         * Icon to show locally saved files
         */
        val imgBtnLocalFiles = viewHolder.imgBtnLocalFiles
        // Captured by the click listener. This fetch only sets visibility, and the listener
        // fetches again on every click.
        var files = ImageDataService.getInstance().getByUnique(stack.order, DocumentType.DEVICE_GSM, stack.order.no)
        imgBtnLocalFiles.visibility = if (files.isEmpty()) View.GONE else View.VISIBLE
        imgBtnLocalFiles.setOnClickListener {
            files = ImageDataService.getInstance().getByUnique(stack.order, DocumentType.DEVICE_GSM, stack.order.no)
            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
            val fileNames = mutableListOf<String>()
            files.forEach {
                // Labels follow the order of `files` so the chooser index selects the matching
                // file. A file without a modified time makes `!!` throw.
                fileNames += "${it.type} - ${sdf.format(Date(it.modified!!))}"
            }
            // One file opens directly, several go through the chooser, and none shows a toast.
            if(files.size == 1) {
                OptoComponent.showMeterData(files[0], activityV2)
            } else if(files.size > 1) {
                MeterReadingDialog().createFileChooserAndShow(
                    activityV2,
                    R.string.choose_file,
                    fileNames, null
                ) {
                    OptoComponent.showMeterData(files[it], activityV2)
                }
            } else {
                Toast.makeText(activityV2, R.string.no_meter_data_files_found, Toast.LENGTH_LONG).show()
            }
        }
        refreshData()
    }

    /**
     * Refreshes the icon from a new lookup. It then adds the line returned by `addResultAsLine` to
     * the order, so the view and `levelMeasurements` grow together once per successful readout.
     */
    private fun refreshFileIconAndStoreData(result:List<SignalStrengthResult>) {
        val files = ImageDataService.getInstance().getByUnique(stack.order, DocumentType.DEVICE_GSM, stack.order.no)

        val imgBtnLocalFiles = viewHolder.imgBtnLocalFiles
        imgBtnLocalFiles.visibility = if (files!!.isEmpty()) View.GONE else View.VISIBLE

        stack.order.levelMeasurements.add(viewHolder.addResultAsLine(result))
    }

    private fun requestGsmData(){
        // Every code in the GSM set is requested, with no user selection involved.
        val functionCodes = FunctionCode.Values.gsm.map { it.code }

        deviceSignalStrengthHandler.startGsmReadout(functionCodes, stack.order) {
            // Failure shows a dialog and leaves the message in the error text. Success stores the
            // returned list.
            when (it) {
                is ResultOf2.Failure -> {
                    this@DeviceSignalStrengthComponent.showErrorDialogJ(activityV2, "Fehler", it.value.msg)
                    viewHolder.tvError.text = it.value.msg
                }
                is ResultOf2.Success -> {
                    refreshFileIconAndStoreData(it.value)
                }
            }
        }
    }

    override fun refreshData() {
        // nothing to refresh
    }

    /**
     * Always succeeds, since the measurements are added to the order as they arrive.
     */
    override fun retrieveData(): Boolean {
        // nothing to retrieve
        return true
    }
}
