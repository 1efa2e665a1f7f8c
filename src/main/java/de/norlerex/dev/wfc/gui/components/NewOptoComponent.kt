/*
 * Hosts a Compose panel inside an inflated layout that lets the user start meter operations
 * (tariff data, load profile, SML, Funk reading, set time, reset) and later checks that the
 * required readings were stored for the current order and device. The constructor finds the Device
 * on the PcObjStack, creates an IOptoConnection and a FunkBluetoothConnection, sets the Compose
 * content and calls refreshData. refreshData builds one UIData object per operation, registers a
 * USB receiver and reads the label and the required flags from the databinding. A button click
 * chooses which UIData is shown; its run action launches on the IO scope and passes its Result to
 * the matching on...Result handler. retrieveData closes both connections and cancels that scope,
 * and validate fails until the stored ImageData entries satisfy the flags.
 */
package de.norlerex.dev.wfc.gui.components

import android.content.Context
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bugfender.sdk.Bugfender
import com.shashank.sony.fancytoastlib.FancyToast
import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.components.util.OptoUtils
import de.norlerex.dev.wfc.gui.dialogs.ErrorDialog
import de.norlerex.dev.wfc.gui.dialogs.MeterReadingDialog
import de.norlerex.dev.wfc.gui.dialogs.SuccessDialog
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.persistance.ImageData
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.plugin.common.Result
import de.norlerex.dev.wfc.plugin.common.UIData
import de.norlerex.dev.wfc.plugin.funk.FunkMeterReading
import de.norlerex.dev.wfc.plugin.funk.FunkMeterResult
import de.norlerex.dev.wfc.plugin.funk.readSingleFunk
import de.norlerex.dev.wfc.plugin.funk.receiver.FunkBluetoothConnection
import de.norlerex.dev.wfc.plugin.infrared.IOptoConnection
import de.norlerex.dev.wfc.plugin.infrared.LastprofilUIData
import de.norlerex.dev.wfc.plugin.infrared.MeterResultLP
import de.norlerex.dev.wfc.plugin.infrared.MeterResultSML
import de.norlerex.dev.wfc.plugin.infrared.MeterResultTarif
import de.norlerex.dev.wfc.plugin.infrared.ReadDataView
import de.norlerex.dev.wfc.plugin.infrared.ResetMeterUiData
import de.norlerex.dev.wfc.plugin.infrared.SetTimeUiData
import de.norlerex.dev.wfc.plugin.infrared.SmlUIData
import de.norlerex.dev.wfc.plugin.infrared.TarifUIData
import de.norlerex.dev.wfc.plugin.infrared.opto.usb.UsbOptoConnection
import de.norlerex.dev.wfc.plugin.infrared.readLPDataView
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.Licencer
import de.norlerex.dev.wfc.services.Licences
import de.norlerex.dev.wfc.services.OrderService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.showErrorDialogJ
import de.norlerex.dev.wfc.theme.WfcButton
import de.norlerex.dev.wfc.theme.WfcTheme
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Construction can throw ProcessConfigException or DatabindingException, because init looks up the
 * Device and also runs refreshData, which resolves the label binding.
 */
class NewOptoComponent @Throws(ProcessConfigException::class) constructor(private val activityV2: ProcessConfigurationActivityV2, private val stack : PcObjStack, private val databinding: DatabindingMap) : IBaseComponent {

    /**
     * Replaced by a new IO-dispatcher scope on every refreshData and cancelled in retrieveData.
     * ReadDataView's run action launches in it, so refreshData must run again before new
     * operations are started after retrieveData.
     */
    private lateinit var scope: CoroutineScope

    /**
     * Inflated once in init and returned unchanged by view.
     */
    private val rootView: View
    /**
     * Made visible by refreshData when the OPTO licence is missing.
     */
    private val tvLicence: TextView
    /**
     * Hosts Root; the composition strategy set in init decides when it is disposed.
     */
    private val composeView: ComposeView

    //Wird in refreshData auf einen Wert gesetzt
    private lateinit var optoTarifUIData : TarifUIData
    private lateinit var optoLPUIData : LastprofilUIData
    private lateinit var optoSmlUIData : SmlUIData
    private lateinit var setTimeUiData : SetTimeUiData
    private lateinit var resetMeterUiData : ResetMeterUiData
    private lateinit var funkUiData : FunkMeterReading

    /**
     * Assigned in init and assigned again at the end of every refreshData. device.no and
     * device.password feed the UIData objects, the device-number checks in the result handlers,
     * and the ImageData queries in validate and openFiles.
     */
    private var device: Device

    /**
     * A failure shows the Result's message in an error dialog. A success passes the telegram's
     * meter number, as text, to OptoUtils.checkDeviceNo, together with a block that hands the
     * result text to OptoUtils.onFunkResult for this order and device.
     */
    internal fun onFunkResult(result:Result<FunkMeterResult, String>) {
        when(result) {
            is Result.Failure -> {
                showErrorDialogJ(activityV2, "Fehler Funkauslesung", result.value)
            }
            is Result.Success -> {
                OptoUtils.checkDeviceNo(activityV2, device, result.value.telegram.meterNumber.toString()) {
                    OptoUtils.onFunkResult(activityV2, result.value.resultAsString, stack.order, device)
                }
            }
        }
    }

    /**
     * Same pattern as onFunkResult for tariff data, except that the meter number is taken directly
     * from the result. The data is converted with asGoerlitz before OptoUtils.onTarifResult
     * receives it, and that call gets no activity.
     */
    internal fun onTarifResult(result: Result<MeterResultTarif, String>) {
        when(result) {
            is Result.Failure -> {
                showErrorDialogJ(activityV2, "Fehler Tarifdaten", result.value)
            }
            is Result.Success -> {
                OptoUtils.checkDeviceNo(activityV2, device, result.value.meterNo) {
                    OptoUtils.onTarifResult(result.value.asGoerlitz().dataAsGoerlitz, device, stack.order)
                }
            }
        }
    }

    /**
     * Load-profile counterpart: after the device-number check, the data converted with asGoerlitz
     * goes to OptoUtils.onLoadResult.
     */
    internal fun onLastprofilResult(result: Result<MeterResultLP, String>) {
        when(result) {
            is Result.Failure -> {
                showErrorDialogJ(activityV2, "Fehler Lastprofil", result.value)
            }
            is Result.Success -> {
                OptoUtils.checkDeviceNo(activityV2, device, result.value.meterNo) {
                    OptoUtils.onLoadResult(activityV2, result.value.asGoerlitz().dataAsGoerlitz, stack.order, device)
                }
            }
        }
    }

    /**
     * SML counterpart: the result is forwarded as JSON via dataAsJson instead of going through
     * asGoerlitz.
     */
    internal fun onSmlResult(result : Result<MeterResultSML,String>) {
        when(result) {
            is Result.Failure -> {
                showErrorDialogJ(activityV2, "Fehler SML", result.value)
            }
            is Result.Success -> {
                OptoUtils.checkDeviceNo(activityV2, device, result.value.meterNo) {
                    OptoUtils.onSmlResult(result.value.dataAsJson, device, stack.order)
                }
            }
        }
    }

    /**
     * Reports only success or failure. The String carried by a failed Result is not shown, and the
     * same dialog helper is used for both outcomes.
     */
    internal fun onTimeResult(result : Result<Unit,String>) {
        showErrorDialogJ(activityV2, "Zeit setzen", "Das Setzen der Zeit war ${if (result is Result.Success)  "erfolgreich" else "nicht erfolgreich"}.")
    }

    /**
     * Reset counterpart of onTimeResult, with the same yes/no report.
     */
    internal fun onResetResult(result : Result<Unit,String>) {
        showErrorDialogJ(activityV2, "Rückstellen", "Das Rückstellen des Zählers war ${if (result is Result.Success)  "erfolgreich" else "nicht erfolgreich"}.")
    }

    /**
     * Returns a click handler instead of acting at once: Root calls this during composition and
     * passes the lambda as onClick. On click, the Funk reading gets a new funkConnection; every
     * other operation gets a new connection, and isUSBConnected is recomputed. The shown panel is
     * then toggled: clicking the button whose data is already shown sets uiDataToShow to null, and
     * any other button shows its own data.
     */
    private fun onActionClick(uiData: UIData<*,*,*>) = {
        if(uiData is FunkMeterReading) {
            funkConnection = FunkBluetoothConnection(activityV2)
        } else {
            connection = IOptoConnection.getConnection(IOptoConnection.Companion.ConnectionType.USB_OVER_BLUETOOTH,
                activityV2)
            isUSBConnected = connection is UsbOptoConnection
        }

        uiDataToShow = if(uiData == uiDataToShow) {
            null
        } else {
            uiData
        }
        Unit
    }

    /**
     * Compose state holding the UIData whose ReadDataView is shown, or null for none. Changing it
     * recomposes Root and updates the enabled state of every button.
     */
    private var uiDataToShow : UIData<*,*,*>? by mutableStateOf(null)
    /**
     * Filled from the label databinding in refreshData; Root shows it as a centred heading only
     * when it is not blank.
     */
    private var labelText : String by mutableStateOf("")

    /**
     * Set from the databinding on each refreshData; validate checks loadRequired and
     * tarifRequired.
     */
    private var loadRequired: Boolean = false
    private var tarifRequired = false
    private var timeRequired = false
    private var resetRequired = false
    private var funkRequired = false

    /**
     * Reads uiDataToShow once into a local, so that the smart casts in the when blocks below work
     * on a stable value instead of a delegated property.
     */
    @Composable
    fun Root() {
        val uiData = uiDataToShow

        Column(
            modifier = androidx.compose.ui.Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if(labelText.isNotBlank()) {
                Text(text = labelText, modifier = Modifier.fillMaxWidth(), color = Color.White, textAlign = TextAlign.Center)
                HorizontalDivider()
            }
            // Only LastprofilUIData and FunkMeterReading supply an extra body composable; every
            // other operation passes null to ReadDataView.
            if (uiData != null) {
                val body : (@Composable (() -> Unit))? = when(uiData) {
                    is LastprofilUIData -> readLPDataView(uiData)
                    is FunkMeterReading -> readSingleFunk(funkUiData)
                    else -> null
                }


                // The trailing lambda is the run action. It launches on scope (IO dispatcher) and
                // dispatches by type: the Funk reading uses funkConnection and every other
                // operation uses connection, each reporting to its handler above.
                ReadDataView(uiData, isUSBConnected, body) {
                        scope.launch {
                            when(uiData) {
                                is TarifUIData -> uiData.run(connection, ::onTarifResult)
                                is LastprofilUIData -> uiData.run(connection, ::onLastprofilResult)
                                is SetTimeUiData -> uiData.run(connection, ::onTimeResult)
                                is ResetMeterUiData -> uiData.run(connection, ::onResetResult)
                                is SmlUIData -> uiData.run(connection, ::onSmlResult)
                                is FunkMeterReading -> uiData.run(funkConnection, ::onFunkResult)
                            }
                        }
                    }
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Enabled is false only when this button's data is the one shown and it is
                // running. For example, while tariff data is shown and running, this button is
                // disabled but the others stay clickable; with nothing shown (null), every button
                // is enabled.
                WfcButton(
                    text = "Tarifdaten",
                    modifier = Modifier
                        .padding(4.dp)
                        .weight(1f),
                    enabled = uiData != optoTarifUIData || (uiData != null && !uiData.running),
                    onClick = onActionClick(optoTarifUIData)
                )

                WfcButton(
                    text = "Lastprofil",
                    modifier = Modifier
                        .padding(4.dp)
                        .weight(1f),
                    enabled = uiData != optoLPUIData || (uiData != null && !uiData.running),
                    onClick = onActionClick(optoLPUIData)
                )
            }

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                WfcButton(
                    text = "SML-Daten",
                    modifier = Modifier
                        .padding(4.dp)
                        .weight(1f),
                    enabled = uiData != optoSmlUIData || (uiData != null && !uiData.running),
                    onClick = onActionClick(optoSmlUIData)
                )

                WfcButton(
                    text = "Funkauslesung",
                    modifier = Modifier
                        .padding(4.dp)
                        .weight(1f),
                    enabled = uiData != funkUiData || (uiData != null && !uiData.running),
                    onClick = onActionClick(funkUiData)
                )
            }

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                WfcButton(
                    text = "Zeit setzen",
                    modifier = Modifier
                        .padding(4.dp)
                        .weight(1f),
                    enabled = uiData != setTimeUiData || (uiData != null && !uiData.running),
                    onClick = onActionClick(setTimeUiData)
                )

                WfcButton(
                    text = "Rückstellen",
                    modifier = Modifier
                        .padding(4.dp)
                        .weight(1f),
                    enabled = uiData != resetMeterUiData || (uiData != null && !uiData.running),
                    onClick = onActionClick(resetMeterUiData)
                )
            }

            // Has no enabled condition, so stored files can be opened whatever panel is shown.
            WfcButton(
                text = "Ausgelesene Dateien anzeigen",
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(),
                onClick = { openFiles() }
            )
        }
    }
    /**
     * Passed to ReadDataView. It is true when the current connection is a UsbOptoConnection, and
     * it is recomputed in refreshData and whenever onActionClick creates a new optical connection.
     */
    private var isUSBConnected by mutableStateOf(false)
    /**
     * Lists the stored ImageData for this order and device, keeps only the four reading types, and
     * lets the user view one. A single match opens directly, several open a chooser, and none
     * shows a toast.
     */
    private fun openFiles() {
        val imageData = ImageDataService.getInstance().getByUniqueIdentifier(stack.order.id.toLong(), device.no ?: "")

        // The copy lets the loop below remove entries through the iterator without changing the
        // list returned by the service.
        val comparisonArrayList = ArrayList(imageData)
        val fileNames = ArrayList<String>()
        val comparisonList: List<String> = listOf("OPTO_TARIF", "OPTO_SML", "OPTO_FUNK", "OPTO_LOAD")
        // Each kept entry is labelled as "<type> - dd.MM.yyyy HH:mm" from its modified time in
        // milliseconds.
        val dateFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)

        // Entfernt alles, was keine Opto-Datei ist, und sammelt die Anzeigenamen der übrigen
        val meterdataFiles = comparisonArrayList.apply {
            val iterator = iterator()
            while (iterator.hasNext()) {
                val data = iterator.next()
                // fileNames grows in the same order as the kept entries, so the chooser index
                // which selects meterdataFiles[which]. For example, entries [OPTO_TARIF, another
                // type, OPTO_LOAD] leave two files and two names, at indices 0 and 1.
                if (comparisonList.contains(data.type)) {
                    // contains matched one of the four strings here, so type is not null at this
                    // point.
                    fileNames.add("${data.type!!} - ${dateFormatter.format(Date(data.modified))}")
                } else {
                    iterator.remove()
                }
            }
        }

        if (meterdataFiles.size == 1) {
            showMeterData(meterdataFiles[0], activityV2)
        }
        else if (meterdataFiles.size > 1) {
            MeterReadingDialog().createFileChooserAndShow(activityV2, R.string.choose_file, fileNames, null) { which ->
                showMeterData(meterdataFiles[which], activityV2)
            }
        }
        else{
            Toast.makeText(activityV2, R.string.no_meter_data_files_found, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * These keys are declared above init, so they are already initialised when init calls
     * refreshData; Kotlin runs property initialisers and init blocks in textual order.
     */
    private val DATABINDING_KEY_LABEL = "label"
    // Stack muss dieses Objekt enthalten.
    private val DATABINDING_KEY_DEVICE = "device"
    private val DATABINDING_KEY_FUNK_BRABENOR_REQUIRED = "funk_required"
    private val DATABINDING_KEY_LOAD_REQUIRED = "load_required"
    private val DATABINDING_KEY_TARIF_REQUIRED = "tarif_required"
    private val DATABINDING_KEY_SML_REQUIRED = "sml_required"
    private val DATABINDING_KEY_TIME_REQUIRED = "time_required"
    private val DATABINDING_KEY_RESET_REQUIRED = "reset_required"
    private val DATABINDING_KEY_LOAD_DURATION = "load_duration"
    /**
     * Registered on every refreshData, and unregistered in validate only when all checks pass.
     */
    private val receiver = UsbOptoConnection.UsbDeviceReceiver()

    /**
     * Assigned in init and replaced on button clicks; retrieveData closes whichever instances are
     * current at that moment.
     */
    internal var connection: IOptoConnection
    internal var funkConnection: FunkBluetoothConnection

    /**
     * Order matters here. The views are looked up before setContent. The Device is the topmost
     * stack entry whose class simple name is exactly "Device", and init throws if there is none.
     * The connections exist before any run can start, and refreshData comes last so it can fill
     * the scope and the lateinit UIData objects that Root reads.
     */
    init {
        // create root view
        rootView = activityV2.inflate(R.layout.new_component_opto)
        tvLicence = rootView.findViewById<TextView>(R.id.tvLicence)
        composeView = rootView.findViewById<ComposeView>(R.id.composeView)

        // get device stack
        device = stack.stack.asReversed().firstOrNull { it.javaClass.simpleName == "Device" }?.let{it as? Device? } ?: throw ProcessConfigException("Class (Device) nicht auf Stack gefunden! Stack: $stack")

        connection = IOptoConnection.getConnection(IOptoConnection.Companion.ConnectionType.USB_OVER_BLUETOOTH,
            activityV2)
        funkConnection = FunkBluetoothConnection(activityV2)

        // With this strategy the composition is disposed when the hosting view tree's lifecycle is
        // destroyed, not when the view is detached.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

        // set compose content
        composeView.setContent {
            WfcTheme(dynamicColor = false) {
                Root()
            }
        }

        // and refresh data
        refreshData()
    }


    override val view: View get() {
        return rootView
    }

    /**
     * Called from init and possibly again later. Each call creates a new scope and new UIData
     * objects, resolves the label, looks up the Device again, and rereads the flags.
     */
    @Throws(ProcessConfigException::class)
    override fun refreshData() {
        // Create data
        scope = CoroutineScope(Dispatchers.IO)

        optoTarifUIData = TarifUIData()
        // All password-protected operations take the password from the device found at
        // construction (empty when the meter has none stored). The device is looked up again only
        // at the end of this method, so these objects are built from the earlier lookup.
        optoLPUIData = LastprofilUIData(false,device.password ?: "", true)
        setTimeUiData = SetTimeUiData(device.password ?: "")
        resetMeterUiData = ResetMeterUiData(device.password ?: "")
        optoSmlUIData = SmlUIData()
        // The Funk reading receives device.password as it is, possibly null, while the other
        // password users get an empty-string fallback.
        funkUiData = FunkMeterReading(activityV2, device.no ?: "", device.password)

        //register receiver
        val filter = IntentFilter()
        // The filter admits only USB device-attach broadcasts to receiver.
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")

    activityV2.registerReceiver(receiver, filter)

        // Reflects the connection created in init or by the most recent click.
        isUSBConnected = connection is UsbOptoConnection

        // Re-arms the one-time missing-data warning in validate.
        warningWasVisible = false

        // Without the OPTO licence, image_capture_cv is hidden with INVISIBLE, which keeps its
        // layout space, and the licence text is shown instead.
        if (!Licencer.hasLicence(activityV2, Licences.OPTO)) {
            rootView.findViewById<View>(R.id.image_capture_cv).visibility = View.INVISIBLE
            tvLicence.visibility = View.VISIBLE
        }

        // The label binding takes one of three forms. Null gives no object. A value starting with
        // "." is resolved by stack.getFromObject. A single capitalised name without a dot returns
        // the topmost stack object whose class simple name matches, ignoring case, and throws if
        // none does. Any other value is split at the first dot into an object name and a path.
        val field = databinding.get(DATABINDING_KEY_LABEL)
        val obj: Any? = if (field == null) { null }
        // Suche nach dem gefragten Objekt im Stack
        // ".this.LabelId"
        else if (field.startsWith(".")) { stack.getFromObject(field) }
        // "Device.LabelId"
        else if (field.first().isUpperCase() && !field.contains(".")) { stack.stack.asReversed().firstOrNull { it.javaClass.simpleName.equals(field, true) } ?: let { val msg = "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $field. Stack = $stack";Bugfender.e(stack.TAG, "$msg");throw DatabindingException("Databinding falsch. #1") } }
        // "Device.LabelId.<asJson>"
        else {
            // Example: "Device.LabelId" gives objName "Device". Because the field starts with that
            // name, replaceFirst leaves ".LabelId", which getFromObject resolves on the found
            // object.
            val objName = field.substringBefore(".")

            // Such ein Objekt mit meinem Namen
            val found = stack.stack.asReversed().firstOrNull { it.javaClass.simpleName.equals(objName, true) } ?: let {
                val msg = "#1 Gesuchtes Objekt nicht gefunden."
                msg.let { message ->
                    Bugfender.e(stack.TAG, "$message Databinding in PC richtig? Databinding = $field. Stack = $stack")
                    throw DatabindingException("Databinding falsch. $objName nicht gefunden.  #2")
                }
            }
            // Gehe von dem gewählten Objekt zum gefragten Objekt
            //      Plugin.<Device-instance>.Path: "LabelId" ==> <Device-instance>.LabelId
            stack.getFromObject(field.replaceFirst(objName, ""), found)
        }
        // Is it the right object?
        if (obj != null && obj !is Any) {
            val msg = "Databinding: Geforderter Typ nicht gefunden! Databinding = $field. Stack = $stack"
            Bugfender.e(stack.TAG, "$msg")
            throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $field. Stack = $stack")
        }

        // Falls back to the raw binding text when resolution yields null. When there is no
        // binding, it falls back to an empty string, which hides the heading.
        labelText = obj?.toString() ?: databinding.get(DATABINDING_KEY_LABEL) ?: ""

        // get device stack
        device = stack.stack.asReversed().firstOrNull { it.javaClass.simpleName == "Device" }?.let{it as? Device? } ?: throw ProcessConfigException("Class (Device) nicht auf Stack gefunden! Stack: $stack")

        // The flags are reread on every refresh, so they always follow the current databinding.
        loadRequired = databinding.getAsBoolean(DATABINDING_KEY_LOAD_REQUIRED)
        tarifRequired = databinding.getAsBoolean(DATABINDING_KEY_TARIF_REQUIRED)
        timeRequired = databinding.getAsBoolean(DATABINDING_KEY_TIME_REQUIRED)
        resetRequired = databinding.getAsBoolean(DATABINDING_KEY_RESET_REQUIRED)
        funkRequired = databinding.getAsBoolean(DATABINDING_KEY_FUNK_BRABENOR_REQUIRED)
    }


    /**
     * Closes both connections while ignoring any error, cancels the coroutines launched from Root,
     * and resets and hides the shown panel. It always returns true.
     */
    override fun retrieveData(): Boolean {
        try { connection.close() } catch(_: Throwable) {}
        try { funkConnection.close() } catch(_: Throwable) {}
        scope.cancel()
        uiDataToShow?.reset()
        uiDataToShow = null
        return true
    }

    private var warningWasVisible = false


    /**
     * Checks run in order: first the one-time warning, then the required-data flags. The USB
     * receiver is unregistered only when every check passes.
     */
    override fun validate(): ValidationResult {
        val service = ImageDataService.getInstance()
        OrderService.getInstance()
        // When the plugin-warning setting is on and none of the four reading types is stored for
        // this order and device, validation fails once and shows a dialog. warningWasVisible then
        // makes the next call skip this block, so a second attempt goes on to the flag checks
        // unless refreshData has re-armed the warning.
        if(SettingsService.getSettings().isShowPluginWarning && !warningWasVisible) {
            if(service.getUnique(stack.order, DocumentType.OPTO_LOAD, device.no) == null) {
                if(service.getUnique(stack.order, DocumentType.OPTO_FUNK, device.no) == null) {
                    if(service.getUnique(stack.order, DocumentType.OPTO_SML, device.no) == null) {
                        if(service.getUnique(stack.order, DocumentType.OPTO_TARIF, device.no) == null) {
                            warningWasVisible = true
                            showErrorDialogJ(activityV2, "Keine Auslesedaten", "Sie haben die Opto-/Funkauslesung nicht verwendet. Bitte führen Sie diese durch, falls möglich.")
                            return ValidationResult.Failed()
                        }
                    }
                }
            }
        }

        // A required load profile needs an OPTO_LOAD entry; this failure shows no dialog.
        if (loadRequired) {
            if (service.getUnique(stack.order, DocumentType.OPTO_LOAD, device.no) == null) {
                return ValidationResult.Failed()
            }
        }
        if (tarifRequired) {
            // An empty string is used when the device has no number, so the check normally fails.
            if (!doTarifdataExist(service, device.no ?: "")) {
                return ValidationResult.Failed()
            }
        }

        activityV2.unregisterReceiver(receiver)

        return ValidationResult.Success
    }

    private fun doTarifdataExist(imageDataService: ImageDataService, deviceNo: String): Boolean {
        // Tarifdaten gibt es, wenn eine Tarif- oder eine SML-Datei existiert.
        return imageDataService.getUnique(stack.order, DocumentType.OPTO_TARIF, deviceNo) != null ||
                imageDataService.getUnique(stack.order, DocumentType.OPTO_SML, deviceNo) != null
    }

    @Deprecated("")
    private fun showSuccessDialogForMeterReading(title: Int, deviceNo: String) {
        SuccessDialog(title, R.string.read_meter_data_success, object : DialogTwoButtonsCallback {
            override fun errorDialogCallback() {
                Toast.makeText(activityV2, R.string.read_meter_data_success, Toast.LENGTH_LONG).show()
            }

            override fun successDialogCallback() {
            }
        }).show()
    }

    private fun showErrorDialogForMeterReading(title: Int) {
        ErrorDialog(null, title, R.string.read_meter_data_error, object : DialogTwoButtonsCallback {
            override fun errorDialogCallback() {
                Toast.makeText(activityV2, R.string.read_meter_data_error, Toast.LENGTH_LONG).show()
            }

            override fun successDialogCallback() {
            }
        }).show()
    }

    private fun onOptoError(optoResult: OptoComponent.OptoResult) {
        var stringId = R.string.opto_error
        when (optoResult.errorCodeInt) {
            20 -> stringId = R.string.opto_error_password
            22 -> stringId = R.string.opto_error_cancel
            23 -> stringId = R.string.opto_error_timeout
            24 -> stringId = R.string.opto_error_bluetooth
            25 -> stringId = R.string.plugin_error_meter_not_found
        }

        Bugfender.i(TAG, "Opto-Ergebnis mit Fehlern. Log: " + optoResult.returnLogMsg)
        Bugfender.e(TAG, "" + "Opto-Ergebnis mit Fehlern. Error-Log: " + optoResult.returnErrorMsg)

        FancyToast.makeText(activityV2, activityV2.getString(stringId), FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show()
    }

    enum class DisplayType {
        LP, Funk,
    }

    /**
     * These functions need only an ImageData and a Context, so they can be called without a
     * component instance.
     */
    companion object {
        /**
         * This function is made to show the current content of the selected meter data file
         *
         * @param meterDataFile File of the meter reading
         * @param context Context of calling Activity
         */
        fun showMeterData(meterDataFile: ImageData, context: Context) {
            // A missing path or a path that is not a regular file is logged and shows the error
            // dialog. An IOException while reading takes the same route.
            try {
                val file = File(meterDataFile.file)

                if(file.exists() && file.isFile) {
                    val inputStream: FileInputStream = FileInputStream(file)

                    // Text is decoded with the platform default charset. Each line gets "\n"
                    // appended, so the text passed to the dialog ends with a newline whenever the
                    // file has at least one line.
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val stringBuilder = StringBuilder()
                    while (true) {
                        val line = reader.readLine() ?: break
                        stringBuilder.append(line)
                        stringBuilder.append("\n")
                    }

                    MeterReadingDialog().createFileWatcherAndShow(context, file.name, stringBuilder.toString(), null)
                } else {
                    Bugfender.e("OptoComponent", "OptoComponent#showMeterData: File not found at ${meterDataFile.file}")
                    errorFileWatcher(context)
                }
            } catch (e: IOException) {
                Bugfender.e("OptoComponent", "OptoComponent#showMeterData, ex=$e")
                errorFileWatcher(context)
            }
        }

        /**
         * Shows a generic error dialog for reading meter data. Its error callback also shows the
         * same message as a long toast; its success callback does nothing.
         */
        fun errorFileWatcher(context: Context) {
            ErrorDialog(null, R.string.meter_data, R.string.error_read_meter_data_files, object : DialogTwoButtonsCallback {
                override fun errorDialogCallback() {
                    Toast.makeText(context, R.string.error_read_meter_data_files, Toast.LENGTH_LONG).show()
                }

                override fun successDialogCallback() {
                }
            }).show()
        }

    }
}
