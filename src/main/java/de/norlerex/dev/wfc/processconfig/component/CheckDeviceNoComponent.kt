/*
 * Lets the user enter or scan a device number and checks it before it is written into the device
 * held by the databinding. Construction calls refreshData, which builds the databinding and wires
 * the scan button. validate runs several checks in order: the shared validator, an optional regex,
 * and then, if the setting is on, the local list of used devices and the server list of authorized
 * devices. retrieveData stores the number and merges OBIS codes from the stored server locations.
 * The two ignore flags link the warning dialogs to later validate calls.
 */
package de.norlerex.dev.wfc.processconfig.component

import androidx.appcompat.app.AlertDialog
import bayern.kickner.barcode_scanner_library.BarcodeScannerDialogV2
import bayern.kickner.kotlin_extensions_android.vibrate
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.gui.components.BarcodeScanComponent
import de.norlerex.dev.wfc.gui.components.util.CheckDeviceNoDatabinding
import de.norlerex.dev.wfc.gui.components.util.CheckDeviceNoView
import de.norlerex.dev.wfc.kotlin.getTextAsString
import de.norlerex.dev.wfc.model.Code
import de.norlerex.dev.wfc.other.DeviceListHandler
import de.norlerex.dev.wfc.other.DeviceNumber
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.settings.Validationator
import java.util.regex.Pattern

class CheckDeviceNoComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databindingMap: DatabindingMap
) :
    KotlinComponent<CheckDeviceNoView, CheckDeviceNoDatabinding>(CheckDeviceNoView(activityV2)) {

    override lateinit var databinding: CheckDeviceNoDatabinding
    /**
     * Set by the Ignore button of the warning dialog and cleared only in refreshData, so a
     * dismissed warning stays dismissed until the data is reloaded.
     */
    private var ignoreLocalList = false
    private var ignoreServerList = false

    init {
        refreshData()
    }

    override fun refreshData() {
        try {

            ignoreLocalList = false
            ignoreServerList = false

            // If this throws, the catch below only reports it, so databinding can stay
            // uninitialized; validate and retrieveData check for that case.
            databinding = CheckDeviceNoDatabinding(databindingMap, stack, viewHolder)

            viewHolder.scanButton.setOnClickListener {
                // Start a barcode scan.
                BarcodeScannerDialogV2(activityV2) { barcode ->
                    viewHolder.etInput.setText(BarcodeScanComponent.prepaireBarcodeResult(barcode))
                    // A fresh scan replaces the input, so an error left from an earlier validate
                    // is cleared.
                    viewHolder.setError(null)
                    activityV2.vibrate() }
            }

        } catch (e: Exception) {
            // The error is shown and logged but not rethrown, so construction still succeeds.
            AlertDialog.Builder(activityV2)
                .setTitle(R.string.error)
                .setMessage(e.message).show()

            Bugfender.e(TAG, e.message)
        }
    }

    override fun validate(): ValidationResult {
        // With no databinding there is nothing to check against, so validation fails.
        if (!::databinding.isInitialized) return ValidationResult.Failed()
        when (val validationResult = Validationator.validateCheckDeviceNoComponent(
            stack,
            databinding.device,
            viewHolder.etInput.getTextAsString()
        )) {
            Validationator.ValidationResult.Valid -> {
                viewHolder.setError(null)
            }
            is Validationator.ValidationResult.NotValid -> {
                viewHolder.setError(validationResult.msg)
                return ValidationResult.Failed()
            }
        }

        // Check for valid regex.
        if (databinding.validate && !Pattern.compile(databinding.validationRegex)
                .matcher(viewHolder.etInput.getTextAsString()).matches()
        ) {
            viewHolder.setError(activityV2.getString(R.string.edittext_component_default_error))
            return ValidationResult.Failed()
        }
        // Check the number against the local list of used devices and the server list of authorized devices.
        if (SettingsService.settings.isCheckForDoubleUsedDevices) {
            // The local check fails when the number is found, because that device is already in
            // use.
            if (!ignoreLocalList) {
                if (checkAgainstLocalList()) {
                    // Device already in use.
                    showWarningDialog(
                        activityV2.getString(R.string.hint),
                        activityV2.getString(R.string.hint_double_local_device_usage),
                        isLocalList = true
                    )
                    // The dialog is non-blocking and validation fails at once, so after Ignore the
                    // user must validate again, and this check is then skipped.
                    return ValidationResult.Failed()
                }
            }

            if (!ignoreServerList) {
                // The server check fails when the number is missing, which is the reverse of the
                // local check.
                if (!checkAgainstServerList()) {
                    // Device not in list for authorized devices.
                    showWarningDialog(
                        activityV2.getString(R.string.hint),
                        activityV2.getString(R.string.hint_missing_server_device_usage),
                        isLocalList = false
                    )
                    return ValidationResult.Failed()
                }
            }
        }

        return ValidationResult.Success
    }

    override fun retrieveData(): Boolean {
        // Returning true here lets the process continue even though nothing is written.
        if (!::databinding.isInitialized) return true
        // Store the entered device number.
        databinding.device.no = viewHolder.etInput.getTextAsString()

        // Must run after the number is stored. The lookup reads the number again from the view,
        // not from device.no.
        handleObisCodesFromStockLocations()

        return true
    }

    /**
     * Needs an initialized databinding, or the lateinit access throws. It mutates device.codes in
     * place. It takes the first device across all stored locations whose deviceNo equals the
     * entered text and appends each of its OBIS codes not already present. Example: existing [A],
     * stored [A, B] gives [A, B]. Because the presence check runs against the growing list, a code
     * repeated in the stored data is added only once.
     */
    fun handleObisCodesFromStockLocations() {

        val obisCodes = databinding.device.codes
        val allLocations = DeviceListHandler.getFullStoredServerDevices(activityV2)

        // Every location is mapped, and locations with null devices yield null; the first non-null
        // match wins.
        val currentDevice = allLocations.map { it.devices?.firstOrNull { dev ->
            dev.deviceNo == getDeviceNumberFromView()
        } }.firstOrNull { it != null }

        if (currentDevice != null && currentDevice.obisCodes != null) {

            for (device in currentDevice.obisCodes) {
                if(obisCodes.any { it.code == device.obisCode })
                continue

                obisCodes.add(Code(device.obisCode))
            }
        }
    }

    /**
     * Returns the first non-null result of find in list order, or null for an empty list or no
     * match.
     */
    fun <T, K> List<T>.findInner(find: (T) -> K?): K? {
        forEach {
            val result = find(it)

            if(result != null)
                return result
        }
        return null
    }

    private fun showWarningDialog(title: String, msg: String, isLocalList: Boolean) {
        AlertDialog.Builder(activityV2)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(R.string.ignore) { _, _ ->
                if (isLocalList) {
                    ignoreLocalList = true
                } else {
                    ignoreServerList = true
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun checkAgainstLocalList(): Boolean {
        return DeviceListHandler.hasDeviceInLocalList(
            DeviceNumber(viewHolder.etInput.getTextAsString()),
            activityV2
        )
    }

    private fun checkAgainstServerList(): Boolean {
        return DeviceListHandler.hasDeviceInServerList(
            DeviceNumber(viewHolder.etInput.getTextAsString()),
            activityV2
        )
    }

    fun getDeviceNumberFromView(): String {
        return viewHolder.etInput.getTextAsString()
    }
}
