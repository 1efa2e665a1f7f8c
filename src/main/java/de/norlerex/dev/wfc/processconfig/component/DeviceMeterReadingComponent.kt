/*
 * Lets the user tick device functions, start an infrared readout for the bound device, and copy
 * the returned values into the device's matching codes. The same order and device (`stack.order`,
 * `databinding.device`) are the key for both the readout and every lookup of locally stored files.
 * The files icon shows those stored files, opening one directly or several through a chooser.
 * Validation depends on that same file lookup: a required component passes only once at least one
 * file exists.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.view.View
import android.widget.Toast

import de.norlerex.R
import de.norlerex.dev.wfc.gui.components.OptoComponent
import de.norlerex.dev.wfc.gui.components.util.DeviceMeterReadingDatabinding
import de.norlerex.dev.wfc.gui.components.util.DeviceMeterReadingView
import de.norlerex.dev.wfc.gui.dialogs.MeterReadingDialog
import de.norlerex.dev.wfc.plugins.device.DeviceInfraredHandler
import de.norlerex.dev.wfc.plugins.device.InfraredResult
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.showErrorDialogJ

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotnexlib.ResultOf2

class DeviceMeterReadingComponent @Throws(ProcessConfigException::class) constructor(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    databindingMap: DatabindingMap
) : KotlinComponentV2<DeviceMeterReadingView, DeviceMeterReadingDatabinding>(
    DeviceMeterReadingView(activityV2),
    DeviceMeterReadingDatabinding(databindingMap, stack),
) {
    private val deviceInfraredHandler = DeviceInfraredHandler<ProcessConfigurationActivityV2>(activityV2)

    init {
        // set the headline
        viewHolder.tvHeadline.text = activityV2.getString(R.string.infrared_reading_headline)

        viewHolder.btnStart.setOnClickListener {
            // Each checked box adds its tag as a function id, so every checkbox tag must be an
            // `Int` or the cast throws.
            val items = viewHolder.checkBoxes.filter { it.isChecked }.map { it.tag as Int }
            // With nothing selected, an error text is shown and no readout is started.
            if(items.isEmpty()){
                viewHolder.tvError.text = "Bitte min. eine Funktion oben auswählen!"
                return@setOnClickListener
            }
            // Clears any earlier error before a new attempt.
            viewHolder.tvError.text = null

            deviceInfraredHandler.startReadout(
                functions = items,
                order = stack.order,
                device = databinding.device
            ) {
                // On failure the message is shown both in a dialog and in the error text, where it
                // stays until the next start. On success the icon and device codes are updated.
                when (it) {
                    is ResultOf2.Failure -> {
                        this@DeviceMeterReadingComponent.showErrorDialogJ(activityV2, "Fehler", it.value.msg)
                        viewHolder.tvError.text = it.value.msg
                    }
                    is ResultOf2.Success -> {
                        refreshFileIconAndWriteDataToCodes(it.value)
                    }
                }
            }
        }

        /**
         * Icon to show locally saved files
         */
        val imgBtnLocalFiles = viewHolder.imgBtnLocalFiles
        // `files` is a `var` captured by the click listener. This first fetch only sets the icon's
        // visibility, and the list is fetched again on every click so it matches the files stored
        // at that moment.
        var files = ImageDataService.getInstance().getByUniqueDevice(stack.order, databinding.device)
        imgBtnLocalFiles.visibility = if (files.isEmpty()) View.GONE else View.VISIBLE
        imgBtnLocalFiles.setOnClickListener {
            files = ImageDataService.getInstance().getByUniqueDevice(stack.order, databinding.device)
            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
            val fileNames = mutableListOf<String>()
            files.forEach {
                // One label per file, in the same order as `files`, made of its type and its
                // modified time as day.month.year hour:minute. A file with no modified time makes
                // `!!` throw.
                fileNames += "${it.type} - ${sdf.format(Date(it.modified!!))}"
            }
            // One file opens at once, several open a chooser whose chosen index maps back into
            // `files`, and none shows a toast.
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
     * Fetches the files again so the icon's visibility reflects what is stored after the readout.
     */
    private fun refreshFileIconAndWriteDataToCodes(infraredResult: InfraredResult){
        val files = ImageDataService.getInstance().getByUniqueDevice(stack.order, databinding.device)

        val imgBtnLocalFiles = viewHolder.imgBtnLocalFiles
        imgBtnLocalFiles.visibility = if (files!!.isEmpty()) View.GONE else View.VISIBLE

        infraredResult.codes.forEach{
            val functionCode = it.key
            val value = it.value

            // Matches by substring: the first device code whose code text contains the returned
            // key gets the value. A key with no match is ignored.
            val code = databinding.device.codes.firstOrNull{it.code.contains(functionCode)}
            // set the new value
            code?.value = value
        }
        // refresh the device codes
        databinding.device.reloadCodesViewIfAvailable()


    }

    override fun refreshData() {
        // nothing to refresh
    }
    /**
     * Always reports success, as nothing is written back from this view.
     */
    override fun retrieveData(): Boolean {
        return true
    }
    override fun validate(): ValidationResult {
        // Only a required component needs at least one stored file for this order and device;
        // otherwise validation always succeeds.
        if(databinding.required){
            val files = ImageDataService.getInstance().getByUniqueDevice(stack.order, databinding.device)
            return files.isNotEmpty().toValidationResult()
        }
        return ValidationResult.Success
    }

}
