/*
 * Builds the optical and radio meter-reading panel for the one Device found on the object stack.
 * It labels the panel's buttons from the databinding map or from string resources, and sends each
 * button's request as a MeterReadingIntent through the activity's callWfmPlugin. Each plugin
 * callback either recolours two status icons or reports an error through onOptoError. The icons
 * turn green when stored image data of matching document types exists for the order and device,
 * and clicking one opens the stored reading files. refreshData must run before anything else
 * because it sets device and the required flags, which the requests, icons and validate all read.
 */
package de.norlerex.dev.wfc.gui.components

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Guideline
import com.bugfender.sdk.Bugfender
import com.shashank.sony.fancytoastlib.FancyToast
import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.components.util.OptoType
import de.norlerex.dev.wfc.gui.dialogs.ErrorDialog
import de.norlerex.dev.wfc.gui.dialogs.MeterReadingDialog
import de.norlerex.dev.wfc.gui.dialogs.SuccessDialog
import de.norlerex.dev.wfc.intents.MeterReadingIntent
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback
import de.norlerex.dev.wfc.kotlin.default
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.toStringOrDefault
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.persistance.ImageData
import de.norlerex.dev.wfc.other.ResultOf
import de.norlerex.dev.wfc.other.TAG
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
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.services.showErrorDialogJ
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The constructor inflates the layout in the property initializers, then calls refreshData from
 * init, so a stack without a Device makes construction itself throw ProcessConfigException.
 */
class OptoComponent(private val activityV2: ProcessConfigurationActivityV2, private val stack: PcObjStack, private val databinding: DatabindingMap) : IBaseComponent {
    // Databinding
    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_DEVICE = "device"
    private val DATABINDING_KEY_BUTTON_LABEL_LOAD = "button_label_load"
    private val DATABINDING_KEY_BUTTON_LABEL_TARIF = "button_label_tarif"
    private val DATABINDING_KEY_BUTTON_LABEL_SML = "button_label_sml"
    private val DATABINDING_KEY_BUTTON_LABEL_TIME = "button_label_time"
    private val DATABINDING_KEY_BUTTON_LABEL_RESET = "button_label_reset"
    private val DATABINDING_KEY_BUTTON_LABEL_FUNK_BRABENOR = "button_label_funk"

    /**
     * refreshData reads these keys with databinding.getAsBoolean to decide which buttons stay
     * enabled and which data validate insists on.
     */
    private val DATABINDING_KEY_FUNK_BRABENOR_REQUIRED = "funk_required"
    private val DATABINDING_KEY_LOAD_REQUIRED = "load_required"
    private val DATABINDING_KEY_TARIF_REQUIRED = "tarif_required"
    private val DATABINDING_KEY_SML_REQUIRED = "sml_required"
    private val DATABINDING_KEY_TIME_REQUIRED = "time_required"
    private val DATABINDING_KEY_RESET_REQUIRED = "reset_required"
    /**
     * Read only when the load button is clicked, so a changed value takes effect on the next click
     * without a refresh.
     */
    private val DATABINDING_KEY_LOAD_DURATION = "load_duration"

    // Views
    private val rootView: View = activityV2.inflate(R.layout.component_opto)
    /**
     * Button texts are replaced in refreshData from the databinding map, so the layout texts are
     * only seen if that never runs.
     */
    private val buttonLoad: Button = rootView.findViewById(R.id.button_opto_load)
    private val buttonTarif: Button = rootView.findViewById(R.id.button_opto_tarif)
    private val buttonSML: Button = rootView.findViewById(R.id.button_opto_sml)
    private val buttonTime: Button = rootView.findViewById(R.id.button_opto_time)
    private val buttonReset: Button = rootView.findViewById(R.id.button_opto_reset)
    private val btnFunk: Button = rootView.findViewById(R.id.button_opto_funk)

    /**
     * imageViewLoad reflects OPTO_LOAD or OPTO_FUNK data and imageViewTarif reflects OPTO_TARIF or
     * OPTO_SML data, both in refreshUI and in the file lists their clicks open.
     */
    private val imageViewLoad: ImageView = rootView.findViewById(R.id.imageView_opto_load)
    private val imageViewTarif: ImageView = rootView.findViewById(R.id.imageView_opto_tarif)
    private val guideline: Guideline = rootView.findViewById(R.id.guideline_opto)
    /**
     * Made visible in refreshData when the OPTO licence is missing, with the capture area hidden
     * at the same time.
     */
    private val tvLicence = rootView.findViewById<TextView>(R.id.tvLicence)

    private val tvLabel: TextView = rootView.findViewById(R.id.tv_label)

    /**
     * Assigned in refreshData from the stack; every request, icon check and validation reads
     * device.no or device.password, so touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var device: Device

    /**
     * Refilled from the databinding map on every refreshData; loadRequired and tarifRequired are
     * checked in validate, while timeRequired and resetRequired decide whether their buttons get a
     * listener.
     */
    private var loadRequired = false
    private var tarifRequired = false
    private var funkRequired = false
    private var timeRequired = false
    private var resetRequired = false
    /**
     * Lets validate show the no-reading-data warning only once per refreshData; the next validate
     * call skips the warning and goes straight to the required checks.
     */
    private var warningWasVisible = false

    /**
     * Placed after the view properties so that findViewById has already run when refreshData
     * touches the views.
     */
    init {
        refreshData()
    }

    override val view: View get() {
        return rootView
    }

    /**
     * Rereads all configuration and rewires the click handlers; calling it again replaces the
     * earlier listeners, because setOnClickListener keeps a single listener per view.
     */
    override fun refreshData() {
        warningWasVisible = false

        if (!Licencer.hasLicence(activityV2, Licences.OPTO)) {
            rootView.findViewById<View>(R.id.image_capture_cv).visibility = View.INVISIBLE
            tvLicence.visibility = View.VISIBLE
        }

        // The label is first resolved through the stack; if that gives null, the raw databinding
        // entry is used, with "" passed as the default.
        tvLabel.text = stack
                .getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_LABEL)?.toString() ?: databinding[DATABINDING_KEY_LABEL].default("")

        device = stack.getFirstMatchingObj<Device>()
                ?: throw ProcessConfigException("Class (Device) nicht auf Stack gefunden! Stack: $stack")

        // Missing keys are handled inside getAsBoolean, whose result is stored as it is.
        loadRequired = databinding.getAsBoolean(DATABINDING_KEY_LOAD_REQUIRED)
        tarifRequired = databinding.getAsBoolean(DATABINDING_KEY_TARIF_REQUIRED)
        timeRequired = databinding.getAsBoolean(DATABINDING_KEY_TIME_REQUIRED)
        resetRequired = databinding.getAsBoolean(DATABINDING_KEY_RESET_REQUIRED)
        funkRequired = databinding.getAsBoolean(DATABINDING_KEY_FUNK_BRABENOR_REQUIRED)

        // Each label is resolved through the stack first and falls back to a string resource
        // through toStringOrDefault.
        buttonTime.text = stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_BUTTON_LABEL_TIME).toStringOrDefault(activityV2.getString(R.string.button_label_opto_time))
        buttonReset.text = stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_BUTTON_LABEL_RESET).toStringOrDefault(activityV2.getString(R.string.button_label_opto_reset))
        btnFunk.text = stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_BUTTON_LABEL_FUNK_BRABENOR).toStringOrDefault(activityV2.getString(R.string.meter_reading_funk))
        buttonLoad.text = stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_BUTTON_LABEL_LOAD).toStringOrDefault(activityV2.getString(R.string.button_label_opto_load))
        buttonTarif.text = stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_BUTTON_LABEL_TARIF).toStringOrDefault(activityV2.getString(R.string.button_label_opto_tarif))
        buttonSML.text = stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_BUTTON_LABEL_SML).toStringOrDefault(activityV2.getString(R.string.sml))

        // Colours the icons from data already stored for this order and device, before any new
        // reading is taken.
        refreshUI()

        btnFunk.setOnClickListener {
            requestOptoFunkBrabeNor()
        }

        buttonTarif.setOnClickListener {
            requestOptoTarif()
        }

        buttonSML.setOnClickListener {
            requestOptoSML()
        }

        buttonLoad.setOnClickListener {
            // The load duration key may hold either a literal number or a databinding reference. A
            // non-numeric value is resolved through the stack, a missing one counts as zero, and a
            // literal such as "30" is used as it stands.
            var duration = databinding[DATABINDING_KEY_LOAD_DURATION]?.toLongOrNull()
            if (duration == null) {
                duration = stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_LOAD_DURATION)?.toString()?.toLongOrNull()
            } else if (duration == 0L) {
                duration = stack.getWithDatabindingMap<Long>(databinding, DATABINDING_KEY_LOAD_DURATION)
            }
            // Example: a literal "-5" parses to -5, which is neither null nor zero, so both
            // lookups are skipped and the request is sent with 0.
            val loadDuration = duration ?: 0L
            if (loadDuration > 0) {
                requestOptoLoad(device.password, loadDuration)
            } else {
                requestOptoLoad(device.password, 0)
            }
        }

        // Time and reset only work when required; otherwise the button stays visible but disabled.
        if (timeRequired) {
            buttonTime.setOnClickListener {
                requestOptoTime(device.password)
            }
        } else {
            buttonTime.isEnabled = false
        }

        if (resetRequired) {
            buttonReset.setOnClickListener {
                requestOptoReset(device.password)
            }
        } else {
            buttonReset.isEnabled = false
        }

        // The type strings must match ImageData.type values exactly, because createFileWatcher
        // filters with a plain contains.
        createFileWatcher(imageViewTarif, "OPTO_TARIF", "OPTO_SML")
        createFileWatcher(imageViewLoad, "OPTO_LOAD", "OPTO_FUNK")
    }

    /**
     * Puts the password and duration into the intent through putDataLast and calls the plugin as
     * OptoType.Load. A successful result recolours the icons, an unsuccessful one goes to
     * onOptoError, and a Failure shows its message or a fixed German no-data text. An exception
     * thrown while building or dispatching the call shows the missing-plugin-app dialog instead.
     */
    private fun requestOptoLoad(password: String?, time: Long) {
        try {
            val intent = MeterReadingIntent(activityV2)
            intent.putDataLast(password, time)

            activityV2.callWfmPlugin(intent, OptoType.Load, device, stack.order) { result ->
                when (result) {
                    is ResultOf.Failure -> {
                        showDialog(activityV2, R.string.error,
                                result.message
                                        ?: "Keine Daten vorhanden!")
                    }
                    is ResultOf.Success -> {
                        if (result.value.successful) {
                            refreshUI()
                        } else {
                            onOptoError(result.value)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            showErrorDialogJ(activityV2, R.string.turas_app_missing_header, R.string.turas_app_missing_message)
        }
    }

    /**
     * Same flow as the load request, but built with putDataTarif and sent as OptoType.Tarif with
     * no password; a success turns the tariff icon green once OPTO_TARIF or OPTO_SML data is
     * stored.
     */
    private fun requestOptoTarif() {
        try {
            val intent = MeterReadingIntent(activityV2)
            intent.putDataTarif()

            activityV2.callWfmPlugin(intent, OptoType.Tarif, device, stack.order) { result ->
                when (result) {
                    is ResultOf.Failure -> {
                        showDialog(activityV2, R.string.error,
                                result.message
                                        ?: "Keine Daten vorhanden!")
                    }
                    is ResultOf.Success -> {
                        if (result.value.successful) {
                            refreshUI()
                        } else {
                            onOptoError(result.value)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            showErrorDialogJ(activityV2, R.string.turas_app_missing_header, R.string.turas_app_missing_message)
        }
    }

    /**
     * Same flow with putDataSML and OptoType.Sml; its result counts toward the tariff icon and the
     * tarifRequired check.
     */
    private fun requestOptoSML() {
        try {
            val intent = MeterReadingIntent(activityV2)
            intent.putDataSML()

            activityV2.callWfmPlugin(intent, OptoType.Sml, device, stack.order) { result ->
                when (result) {
                    is ResultOf.Failure -> {
                        showDialog(activityV2, R.string.error,
                                result.message
                                        ?: "Keine Daten vorhanden!")
                    }
                    is ResultOf.Success -> {
                        if (result.value.successful) {
                            refreshUI()
                        } else {
                            onOptoError(result.value)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            showErrorDialogJ(activityV2, R.string.turas_app_missing_header, R.string.turas_app_missing_message)
        }
    }

    /**
     * Sent as OptoType.OtherWithoutResponseFile; a successful result leaves the icons unchanged,
     * and only an unsuccessful one is reported.
     */
    private fun requestOptoTime(password: String?) {
        try {
            val intent = MeterReadingIntent(activityV2)
            intent.putDataTime(password)

            activityV2.callWfmPlugin(intent, OptoType.OtherWithoutResponseFile, device, stack.order) { result ->
                when (result) {
                    is ResultOf.Failure -> {
                        showDialog(activityV2, R.string.error,
                                result.message
                                        ?: "Keine Daten vorhanden!")
                    }
                    is ResultOf.Success -> {
                        if (!result.value.successful) {
                            onOptoError(result.value)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            showErrorDialogJ(activityV2, R.string.turas_app_missing_header, R.string.turas_app_missing_message)
        }
    }

    /**
     * Same handling as the time request, with putDataReset carrying the password.
     */
    private fun requestOptoReset(password: String?) {
        try {
            val intent = MeterReadingIntent(activityV2)
            intent.putDataReset(password)

            activityV2.callWfmPlugin(intent, OptoType.OtherWithoutResponseFile, device, stack.order) { result ->
                when (result) {
                    is ResultOf.Failure -> {
                        showDialog(activityV2, R.string.error,
                                result.message
                                        ?: "Keine Daten vorhanden!")
                    }
                    is ResultOf.Success -> {
                        if (!result.value.successful) {
                            onOptoError(result.value)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            showErrorDialogJ(activityV2, R.string.turas_app_missing_header, R.string.turas_app_missing_message)
        }
    }

    /**
     * Unlike the other requests, this one hands the whole Device to putDataFunkBrabeNor rather
     * than just the password; its result counts toward the load icon.
     */
    private fun requestOptoFunkBrabeNor() {
        try {
            val intent = MeterReadingIntent(activityV2)
            intent.putDataFunkBrabeNor(device)
            activityV2.callWfmPlugin(intent, OptoType.Funk, device, stack.order) { result ->
                when (result) {
                    is ResultOf.Failure -> {
                        showDialog(activityV2, R.string.error,
                                result.message
                                        ?: "Keine Daten vorhanden!")
                    }
                    is ResultOf.Success -> {
                        if (result.value.successful) {
                            refreshUI()
                        } else {
                            onOptoError(result.value)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            showErrorDialogJ(activityV2, R.string.turas_app_missing_header, R.string.turas_app_missing_message)
        }
    }

    /**
     * Helpers that need only a Context, so they can run without a component instance.
     */
    companion object {
        /**
         * Reads the whole file as text, adding "\n" after every line including the last, and shows
         * it in a MeterReadingDialog titled with the file name. A path that is missing or not a
         * regular file, or an IOException while reading, is logged to Bugfender and ends in
         * errorFileWatcher.
         */
        fun showMeterData(meterDataFile: ImageData, context: Context) {
            try {
                val f = File(meterDataFile.file)
                if (f.exists() && f.isFile) {
                    val br = BufferedReader(
                            InputStreamReader(FileInputStream(f)))
                    val sb = StringBuilder()
                    var line1: String?

                    while ((br.readLine().also { line1 = it }) != null) {
                        sb.append(line1)
                        sb.append("\n")
                    }
                    MeterReadingDialog().createFileWatcherAndShow(context, f.name, sb.toString(), null)
                } else {
                    Bugfender.e("OptoComponent", "OptoComponent#showMeterData: File not found at ${meterDataFile.file}")
                    errorFileWatcher(context)
                }
            } catch (ex: IOException) {
                Bugfender.e("OptoComponent", "OptoComponent#showMeterData, ex=$ex")
                errorFileWatcher(context)
            }
        }

        /**
         * Shows the read-error dialog; its error button also raises a long toast with the same
         * text, and its success button does nothing.
         */
        fun errorFileWatcher(context: Context) {
            ErrorDialog(null, R.string.meter_data, R.string.error_read_meter_data_files, object : DialogTwoButtonsCallback {
                override fun successDialogCallback() {}

                override fun errorDialogCallback() {
                    Toast.makeText(context, R.string.error_read_meter_data_files,
                            Toast.LENGTH_LONG).show()
                }
            }).show()
        }
    }

    /**
     * Shows existing meter reading data if available.
     */
    private fun createFileWatcher(view: View, vararg types: String) {
        // On each click the stored image data for the order id and device number is fetched anew,
        // with "" used when the number is null. Entries whose type is not among types are removed
        // in place. Each kept entry gets a label of the form "TYPE - dd.MM.yyyy HH:mm" built from
        // its modified time in the German locale.
        view.setOnClickListener {
            val meterDataFiles = ArrayList(ImageDataService.getInstance().getByUniqueIdentifier(stack.order.id.toLong(), device.no
                    ?: ""))

            val meterDataFilesFiltered = ArrayList<String>()
            val pattern = "dd.MM.yyyy HH:mm"
            val simpleDateFormat = SimpleDateFormat(pattern, Locale.GERMANY)
            val iter = meterDataFiles.iterator()

            while (iter.hasNext()) {
                val meterDataFile = iter.next()

                if (types.contains(meterDataFile.type)) {
                    meterDataFilesFiltered.add("${meterDataFile.type!!}" + " - " + simpleDateFormat.format(Date(meterDataFile.modified)))
                } else iter.remove()
            }

            // One match opens directly, several open a chooser, and none shows a toast.
            if (meterDataFiles.size == 1) {
                showMeterData(meterDataFiles[0], activityV2)
            } else if (meterDataFiles.size > 1) {
                // The label list and meterDataFiles are filled in the same loop and the same
                // order, so the chooser index which selects the matching file.
                MeterReadingDialog().createFileChooserAndShow(
                        activityV2,
                        R.string.choose_file,
                        meterDataFilesFiltered,
                        null,
                        { which ->
                            showMeterData(meterDataFiles[which], activityV2)
                        })
            } else {
                Toast.makeText(activityV2, R.string.no_meter_data_files_found,
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Clears the label error first so that a check passing now removes the mark from an earlier
     * failure.
     */
    override fun validate(): ValidationResult {
        tvLabel.error = null

        val imageDataService = ImageDataService.getInstance()
        OrderService.getInstance()

        // The warning fires only when the plugin-warning setting is on, it has not yet been shown,
        // and none of the four reading types is stored; that call fails, and the next one can
        // pass.
        if (SettingsService.getSettings().isShowPluginWarning && !warningWasVisible) {
            if (imageDataService.getUnique(stack.order, DocumentType.OPTO_LOAD, device.no) == null &&
                    imageDataService.getUnique(stack.order, DocumentType.OPTO_FUNK, device.no) == null &&
                    imageDataService.getUnique(stack.order, DocumentType.OPTO_SML, device.no) == null &&
                    imageDataService.getUnique(stack.order, DocumentType.OPTO_TARIF, device.no) == null) {
                warningWasVisible = true
                showErrorDialogJ(
                        activityV2,
                        "Keine Auslesedaten",
                        "Sie haben die Opto-/Funkauslesung nicht verwendet. Bitte führen Sie diese durch, falls möglich.")
                return ValidationResult.Failed()
            }
        }

        // loadRequired is satisfied only by OPTO_LOAD data, while tarifRequired accepts either
        // OPTO_TARIF or OPTO_SML through doTarifdataExist.
        if (loadRequired && imageDataService.getUnique(stack.order, DocumentType.OPTO_LOAD, device.no) == null) {
            // A non-null error marks the label; validate clears it again on its next run.
            tvLabel.error = ""
            return ValidationResult.Failed()
        }

        if (tarifRequired && !doTarifdataExist(imageDataService!!, device.no ?: "")) {
            tvLabel.error = ""
            return ValidationResult.Failed()
        }
        return ValidationResult.Success
    }

    /**
     * Sets each icon to green when a matching document exists and back to white otherwise, so it
     * can be called after every request.
     */
    private fun refreshUI() {
        // Check if meterReading files for this device already exist, if yes, change Icon.
        val imageDataService = ImageDataService.getInstance()
        val orderService = OrderService.getInstance()

        if (doLastprofilOrFunkExist(imageDataService, orderService, stack.order.id.toLong(), device.no ?: "")) {
            imageViewLoad.setImageResource(R.drawable.ic_assignment_green_48dp)
        } else {
            imageViewLoad.setImageResource(R.drawable.ic_assignment_white_48dp)
        }

        if (doTarifdataExist(ImageDataService.getInstance(), device.no ?: "")) {
            imageViewTarif.setImageResource(R.drawable.ic_assignment_green_48dp)
        } else {
            imageViewTarif.setImageResource(R.drawable.ic_assignment_white_48dp)
        }
    }

    /**
     * True when either an OPTO_TARIF or an OPTO_SML entry exists for the current order and the
     * given device number.
     */
    private fun doTarifdataExist(imageDataService: ImageDataService, deviceNo: String): Boolean {
        return imageDataService.getUnique(stack.order, DocumentType.OPTO_TARIF, deviceNo) != null
                || imageDataService.getUnique(stack.order, DocumentType.OPTO_SML, deviceNo) != null
    }

    /**
     * The negated AND of two null checks means true when either an OPTO_LOAD or an OPTO_FUNK entry
     * exists. Unlike doTarifdataExist, the order is looked up through orderService.orderAdapter by
     * id rather than taken from the stack.
     */
    private fun doLastprofilOrFunkExist(imageDataService: ImageDataService, orderService: OrderService, activeOrderId: Long, deviceNo: String): Boolean {
        return !(imageDataService.getUnique(
                orderService.orderAdapter?.getItemById(activeOrderId), DocumentType.OPTO_LOAD, deviceNo) == null && imageDataService.getUnique(
                orderService.orderAdapter?.getItemById(activeOrderId), DocumentType.OPTO_FUNK, deviceNo) == null)
    }

    /**
     * Shows a success dialog with a fixed message; its error button repeats that message as a long
     * toast, and the title parameter picks the heading.
     */
    @Deprecated("")
    private fun showSuccessDialogForMeterReading(title: Int, deviceNo: String) {
        SuccessDialog(title, R.string.read_meter_data_success, object : DialogTwoButtonsCallback {
            override fun successDialogCallback() {
            }

            override fun errorDialogCallback() {
                Toast.makeText(activityV2, R.string.read_meter_data_success,
                        Toast.LENGTH_LONG).show()
            }
        }).show()
    }

    /**
     * Error counterpart of the dialog above, using read_meter_data_error for both the dialog and
     * the toast.
     */
    private fun showErrorDialogForMeterReading(title: Int) {
        ErrorDialog(null, title, R.string.read_meter_data_error, object : DialogTwoButtonsCallback {
            override fun successDialogCallback() {
            }

            override fun errorDialogCallback() {
                Toast.makeText(activityV2, R.string.read_meter_data_error,
                        Toast.LENGTH_LONG).show()
            }
        }).show()
    }

    /**
     * Maps the plugin's error code to a message resource, logs the plugin's log and error text,
     * and shows an error toast. Example: a result intent without ERROR_CODE yields the default 21,
     * which matches no branch and so shows the generic opto_error.
     */
    private fun onOptoError(optoResult: OptoResult) {
        val errorCode = optoResult.errorCodeInt

        val errorResId = when (errorCode) {
            20 -> R.string.opto_error_password
            22 -> R.string.opto_error_cancel
            23 -> R.string.opto_error_timeout
            24 -> R.string.opto_error_bluetooth
            25 -> R.string.plugin_error_meter_not_found
            else -> R.string.opto_error
        }

        // The normal log goes out at info level and the error log at error level, each with a
        // fixed text when its extra is absent.
        Bugfender.i(TAG, "Opto-Ergebnis mit Fehlern. Log: ${optoResult.returnLogMsg}")
        Bugfender.e(TAG, "Opto-Ergebnis mit Fehlern. Error-Log: ${optoResult.returnErrorMsg}")

        FancyToast.makeText(activityV2, activityV2.getString(errorResId), FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show()
    }

    /**
     * Wraps the intent returned by the plugin; every getter reads its extra from the intent on
     * each access rather than caching it.
     */
    data class OptoResult(val successful: Boolean, private val intent: Intent) {
        val returnRegister: String?
            get() = intent.getStringExtra("REGISTER_DATA")

        /**
         * requireNotNull throws IllegalArgumentException when RAW_DATA is absent, unlike the other
         * getters, which return null or a fixed text.
         */
        val returnRaw: String
            get() = requireNotNull(intent.getStringExtra("RAW_DATA"))

        val returnMeterId: String?
            get() = intent.getStringExtra("METER_ID")

        val returnErrorMsg: String
            get() = intent.getStringExtra("ERROR") ?: "No Error-Log"

        val returnLogMsg: String
            get() = intent.getStringExtra("LOG") ?: "No Log..."

        val errorCodeInt: Int
            get() = intent.getIntExtra("ERROR_CODE", 21)
    }

    /**
     * Reports success without reading anything from the views; this component keeps no entered
     * values.
     */
    override fun retrieveData(): Boolean {
        return true
    }
}
