/*
 * Builds an editable list of meter-reading rows, one per code of the last Device on the stack.
 * Users fill the rows by typing or by voice, and the entered values are then checked and written
 * back into each Code. refreshData runs from init and on later refreshes: it finds the Device,
 * resolves the code filter and the broken-device flag, and inflates one row per shown code into
 * rootView, keyed in codeViews; reloadView repeats the row building when the device invokes its
 * reload callback. validate checks the row fields, and retrieveData writes their values into the
 * codes and may clear the device date. device, codeFilter, showBrokenDeviceCheckBox,
 * ignoreErrorMessage and codeViews are shared by all of these methods.
 */
package de.norlerex.dev.wfc.gui.components

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton

import bayern.kickner.kotlin_extensions_android.makeGone
import bayern.kickner.kotlin_extensions_android.makeVisible

import com.bugfender.sdk.Bugfender
import com.shashank.sony.fancytoastlib.FancyToast

import de.norlerex.R
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback
import de.norlerex.dev.wfc.interfaces.callbacks.IVoiceRecognitionCallback
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.showToastOnMainThread
import de.norlerex.dev.wfc.model.Code
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.other.StringNum
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.VoiceRecognition
import de.norlerex.dev.wfc.services.showDialog

import java.util.Calendar
import java.util.Locale

/**
 * The constructor can throw ProcessConfigException because init calls refreshData, which throws
 * when no Device is found on the stack.
 */
class CounterReadingComponent @Throws(ProcessConfigException::class) constructor(private val activityV2: ProcessConfigurationActivityV2, private val stack: PcObjStack, private val databinding: DatabindingMap) : IBaseComponent {
    /**
     * Assigned in refreshData before any row is built, so once construction succeeds every other
     * method can read it.
     */
    private lateinit var device: Device
    /**
     * Only overwritten when the binding resolves to a code, so a filter stored by an earlier
     * refresh stays in effect if a later binding yields null. While null, every selectable code
     * gets a row.
     */
    private var codeFilter: Code? = null
    /**
     * Set in refreshData and read by every row build, by retrieveData and by validate. When false,
     * the broken checkbox is hidden and never consulted.
     */
    private var showBrokenDeviceCheckBox: Boolean = false

    /**
     * Key passed to stack.getWithDatabindingMap in refreshData to pick out a single Code as the
     * row filter.
     */
    private val DATABINDING_KEY_CODE = "code"
    private val DATABINDING_KEY_BROKEN_DEVICE = "brokenDevice" //Wenn true wird die Checkbox für defekte Geräte angezeigt.

    /**
     * Container for every row, and for the no-codes label after refreshData. It is the same
     * instance for the component's whole life, so the view getter stays valid across rebuilds.
     */
    internal val rootView = View.inflate(activityV2, R.layout.component_counterreading_root, null) as LinearLayout
    /**
     * Looked up once from the inflated layout. refreshData re-adds it after clearing rootView,
     * while reloadView does not re-add it.
     */
    private val tvnoCode = rootView.findViewById<TextView>(R.id.no_codes)

    /**
     * Set when the user picks Ignore in the warning dialog of validate. Further validate calls
     * then skip the dialog and return based on allValid. refreshData resets it to false.
     */
    private var ignoreErrorMessage: Boolean = false

    /**
     * Maps each shown Code to its inflated row, so lookups use Code equality. It is a HashMap, so
     * the loops in retrieveData and validate do not follow the on-screen row order.
     */
    private val codeViews: MutableMap<Code, View> = HashMap()

    /**
     * Builds the first set of rows at construction. A missing Device makes the constructor throw
     * from here.
     */
    init {
        refreshData()
    }

    /**
     * Rows are swapped inside rootView, so callers can keep this reference across refreshData and
     * reloadView.
     */
    override val view: View get() {
        return rootView
    }

    /**
     * Copies each row into its Code and always returns true, even after an input that could not be
     * parsed. Broken rows get a null value and keep their selected and customer flags unchanged.
     * When no processed row is marked as a customer reading, including when codeViews is empty,
     * the device date is cleared.
     */
    override fun retrieveData(): Boolean {

        // tracks whether at least one code is read by the customer
        var atLeastOneCreadingSelfReading = false

        // Goes through codeViews rather than device.codes, so only codes that currently have a row
        // are updated.
        for ((code, codeView) in codeViews) {

            var value: Double? = null

            // A checked broken box wins over any typed value: the value becomes null and the rest
            // of the row is skipped.
            if(showBrokenDeviceCheckBox && codeView.findViewById<CheckBox>(R.id.cbBrokenDevice).isChecked) {
                code.value = null

                Bugfender.i(TAG, "Zählwerk wurde als Defekt markiert und deshalb der value auf null gesetzt! (Gerät: ${device.no}; Code: ${code.code})")
                continue
            }

            // The text of this field becomes the part before the dot in the parsed number.
            val vk: EditText = codeView.findViewById(R.id.et_counter0)
            val nk: EditText = codeView.findViewById(R.id.et_counter1) //Der Wert an der Reihe, welche am weitesten rechts ist. (=>Nachkommastelle)

            // An empty first field leaves value null, whatever the second field contains.
            if (vk.text.toString().isNotEmpty()) {
                // An empty second field is replaced by "0". For example "123" and "" give "123.0",
                // which is 123.0, and "12" and "5" give 12.5.
                value = "${vk.text}.${nk.text.toString().ifEmpty { "0" }}".toDoubleOrNull() //toDoubleOrNull macht nichts kaputt
                // The toast only informs the user. The loop still stores null for this code below.
                if (value == null) {
                    activityV2.showToastOnMainThread("Eingabe ungültig. Wert nicht gespeichert.")
                }
            }

            // Every non-broken row is marked selected, even when no value was entered.
            code.selected = true
            code.value = value

            // Kunde?
            val cb = codeView.findViewById<View>(R.id.cbMeterReadingValueType)
            // The lookup returns a plain View, so the cast to CheckBox is needed to read
            // isChecked.
            code.isReadMeterThroughCustomer((cb as CheckBox).isChecked)

            // Only rows that are not broken reach this point, so broken rows never count as
            // customer readings.
            if(!atLeastOneCreadingSelfReading && code.isReadMeterThroughCustomer)
                atLeastOneCreadingSelfReading = true
        }

        // The device date belongs to customer readings and is set through pickMeterReadingDate, so
        // it is dropped when no row is read by the customer.
        if(!atLeastOneCreadingSelfReading)
            device.setDate(null)

        return true
    }

    /**
     * Returns Success straight away when matching image data exists, when the order's installation
     * status is RLM, or when the Device does not require input. Otherwise it checks every row that
     * is not marked broken. An unparsable row returns FailedSilent at once. Warnings are collected
     * into a dialog that also yields FailedSilent until the user picks Ignore.
     */
    override fun validate(): ValidationResult {

        // CounterReadingComponent Validierung und Warnings:
        //  - warn if there is no opto(/device)file and code value is zero and RLM is not installed
        //  - show warning about min/ max value of code
        //  - error if more than precision or nk (Code Properties) after the comma

        // helper
        val context = activityV2
        // The image data entries of the current order. They are compared below against the device
        // number.
        val imageData = ImageDataService.getInstance().getByOrder(stack.order)

        // Looked up by simple class name and may be null, in which case the image check is
        // skipped. The later checks use this.device explicitly.
        val device = stack.stack.findLast { it::class.java.simpleName.equals("Device") } as? Device

        // Optofile oder Gerätebild vorhanden? => dann keine Plausi nötig
        device?.let {
            // gibt es eine Optofile für das aktuelle Gerät?
            val hasImageData = imageData.any {

                (it.type.contains("opto_", true) || it.type.contains(
                    "device_",
                    true
                )) && !device.isInstalltion && !device.isOptionNoAction && device.no.equals(
                    it.identifier, true
                )
            }

            // A match needs an image type containing "opto_" or "device_" (ignoring case), a
            // device that is neither an installation nor OptionNoAction, and an identifier equal
            // to device.no (ignoring case).
            if (hasImageData)
                return ValidationResult.Success
        }

        //RLM???
        if(stack.order.installationStatus != null && stack.order.installationStatus!!.isRLM) {
            // When the order's installation status is RLM, no reading checks run.
            return ValidationResult.Success
        }

        // gibt es keine Zählewerksabfrage, dann müssen wir auch nicht prüfen!
        if(!this.device.isRequiresInput)
            // When the Device needs no counter input, no rows are checked.
            return ValidationResult.Success

        // helper values
        var isValid: Boolean // tracks if all tests of the current code passed
        // Stays true only while every checked row passes its digit-count and empty-field checks.
        // Min/max and zero warnings do not change it.
        var allValid = true // tracks if the tests of all codes passed
        val errors = StringBuilder()
        // Float is used so the parsed value can be compared with code.minValue and code.maxValue,
        // which are Floats.
        var currentCodeValue = 0.0f

        for ((code, codeView) in codeViews) {
            // Broken rows are exempt from every check, matching retrieveData, which stores null
            // for them.
            if(showBrokenDeviceCheckBox && codeView.findViewById<CheckBox>(R.id.cbBrokenDevice).isChecked)
                continue

            val vk: EditText = codeView.findViewById(R.id.et_counter0)
            val nk: EditText = codeView.findViewById(R.id.et_counter1)

            // no digits after the comma => clear nk
            if (code.scale == 0)
                // With scale 0 the second field is hidden, and clearing it keeps leftover text out
                // of the parse and the digit count. "42" then becomes "42.", which parses as 42.0.
                nk.setText("")

            // invalid float conversion
            // => seems that there has not been anything entered => error
            try {
                // Both fields empty gives ".", which fails to parse, so validate returns
                // FailedSilent immediately and the remaining rows are left unchecked. An empty
                // first field with "5" parses as 0.5 and is rejected further down.
                currentCodeValue = "${vk.text}.${nk.text}".toFloat()
            } catch (e: Exception) {
                vk.error = rootView.context.getString(R.string.counterreading_component_input_required)
                nk.error = rootView.context.getString(R.string.counterreading_component_input_required)
                return ValidationResult.FailedSilent
            }

            // test 1
            isValid = validateCommaBevoreAndAfter(vk, nk, context, code)

            // test 2
            // minValue oder maxValue
            // oder beide Werte sind ungleich 0
            if (isValid && ((code.minValue != 0.0f && code.minValue > currentCodeValue) || (code.maxValue != 0.0f && code.maxValue < currentCodeValue))) {
                // Runs only after test 1 has passed. A bound of 0 counts as unset. With minValue
                // 100, maxValue 0 and a value of 50, a message is appended; this produces only the
                // dialog and does not set isValid to false.
                errors.append(context.getString(R.string.min_max_code_value_error, code.code, currentCodeValue.toString()))
                errors.append("\n")

                // show errors visually
                vk.error = ""
                // An empty error string marks the field with the error icon but no message text.
                nk.error = ""
            }

            // nothing entered before the comma => error
            if (vk.text.isEmpty()) {
                // This catches an input such as ".5", which parsed above but has nothing before
                // the dot.
                vk.error = rootView.context.getString(R.string.counterreading_component_input_required)
                nk.error = rootView.context.getString(R.string.counterreading_component_input_required)
                // Unlike the min/max warning, this makes the row invalid and so fails the whole
                // validation.
                isValid = false
            }

            // test 3
            // warn about zero values if no plausi values are set and zero safety is enabled
            if (isValid && !hasPlausi(code) && SettingsService.getSettings().isCbZeroSafety && !this.device.isOptionEinbau) {

                // Runs only for valid rows without plausibility bounds, when the zero-safety
                // setting is on and the device is not OptionEinbau. The fields are re-read as
                // whole numbers.
                try {
                    val vkNum = vk.text.toString().toLong()
                    // An empty second field becomes -1, so it never counts as zero. This is always
                    // the case for scale-0 codes, because their second field was cleared above.
                    val nkNum = if (nk.text.toString().isEmpty()) -1L else nk.text.toString().toLong()

                    // Either part being zero triggers the warning. For example "0" and "" warns on
                    // the first field, and "12" and "00" warns on the second, because "00" parses
                    // to 0.
                    if (vkNum == 0L || nkNum == 0L) {

                        // Show warning only once
                        if(!errors.toString().contains(context.getString(R.string.warning_zero_codes))) {
                            errors.append(context.getString(R.string.warning_zero_codes))
                            errors.append("\n")
                        }

                        if (vkNum == 0L)
                            vk.error = ""

                        if (nkNum == 0L)
                            nk.error = ""
                    }
                } catch (e: Exception) {
                    // Reached when text that parsed as a Float cannot be read as a Long, for
                    // example a first field of twenty nines, which is beyond the Long range.
                    vk.error = rootView.context.getString(R.string.counterreading_component_input_required)
                    nk.error = rootView.context.getString(R.string.counterreading_component_input_required)
                    return ValidationResult.FailedSilent
                }
            }

            // A row that failed test 1 or had an empty first field makes the whole result
            // FailedSilent.
            if (!isValid)
                allValid = false
        }

        // Any collected warning yields FailedSilent, even when allValid is true. Only after Ignore
        // does a later call fall through to the allValid result.
        if (!ignoreErrorMessage && errors.isNotEmpty()) {
            showDialog(
                this,
                activityV2,
                R.string.counterreading_component_error,
                errors.toString(),
                R.string.ignore,
                R.string.previousButtonDefaultName,
                object : DialogTwoButtonsCallback {
                    // Only sets the flag. The user must trigger validation again for it to take
                    // effect.
                    override fun successDialogCallback() {
                        ignoreErrorMessage = true
                    }

                    // Choosing the previous button leaves the flag false, so the next validation
                    // shows the dialog again.
                    override fun errorDialogCallback() {}
                }, false
            )

            return ValidationResult.FailedSilent
        }

        return if (allValid) ValidationResult.Success else ValidationResult.FailedSilent
    }

    /**
     * Die Zählerstände eines Gerätes haben im Feld Nachkommastelle (nk) maximal n Nachkommastellen und im Feld Vorkommastelle (vk) maximal m Vorkommastellen.
     * Sind es mehr Zeichen, dann bitte warnen und nicht weiter skippen.
     */
    private fun validateCommaBevoreAndAfter(etVk: EditText, etNk: EditText, context: Context, code: Code): Boolean {
        // A limit of -1 or lower disables that check. The second field is checked first, and only
        // the first field that fails gets an error. With a scale of 2, a second field of "123" has
        // length 3, which is more than 2, so nk_warning is set and false is returned.
        val countDigitsAfterComma = code.scale
        val countDigitsBeforeComma = code.precision

        // The trim drops spaces and control characters at both ends. The length then counts every
        // remaining character, not only digits.
        val stringAfterComma = etNk.text.toString().trim { it <= ' ' }.length // trim ignoriert leerzeichen am anfang und ende
        if (countDigitsAfterComma > -1 && stringAfterComma > countDigitsAfterComma) {
            etNk.error = context.getString(R.string.nk_warning, countDigitsAfterComma)
            return false
        }

        val stringBeforeComma = etVk.text.toString().trim { it <= ' ' }.length
        // Reached only when the second field passed. With a precision of 5, "123456" fails with
        // vk_warning.
        if (countDigitsBeforeComma > -1 && stringBeforeComma > countDigitsBeforeComma) {
            etVk.error = context.getString(R.string.vk_warning, countDigitsBeforeComma)
            return false
        }
        
        return true
    }

    /**
     * plausibility check
     *
     * @return whether the given code has plausi values set
     */
    private fun hasPlausi(code: Code): Boolean {
        // Only positive bounds count as plausibility values. For example min -5 and max 0 give
        // false, so the zero warning in validate can still apply.
        val min = code.minValue
        val max = code.maxValue

        return min > 0.0f || max > 0.0f
    }

    /**
     * Clears all rows and shared state and builds them again from the current stack. It throws
     * ProcessConfigException when no object named Device is on the stack.
     */
    @Throws(ProcessConfigException::class)
    override fun refreshData() {
        codeViews.clear()
        // Removes the previous rows, together with their listeners and voice recognizers, before
        // new ones are inflated.
        rootView.removeAllViews() // clear gui
        // Re-adds the no-codes label, which removeAllViews has just detached. It is hidden again
        // below when the device has codes.
        rootView.addView(tvnoCode)

        // Resets the flag so that rebuilt rows get the warning dialog again.
        ignoreErrorMessage = false

        // Takes the last object on the stack whose simple class name is exactly Device. The stack
        // text goes into the exception message.
        device = stack.stack.findLast { it::class.java.simpleName == "Device" } as? Device ?: throw ProcessConfigException("Class (Device) nicht auf Stack gefunden! Stack: $stack")

        // The broken checkbox needs both the binding flag (default false) and a device with
        // isOptionAusbau. If either is false, the box stays hidden.
        showBrokenDeviceCheckBox = databinding.getAsBoolean(DATABINDING_KEY_BROKEN_DEVICE, false) && device.isOptionAusbau

        // Databinding == "MyClass.attribute.field"
        val codeDatabinding: Code? = stack.getWithDatabindingMap<Code>(databinding, DATABINDING_KEY_CODE)
        if(codeDatabinding != null)
            codeFilter = codeDatabinding

        // When the device has no codes, no rows are built and only the no-codes label shows.
        if (device.codes.isNotEmpty()) {
            tvnoCode.visibility = View.GONE

            // Remembers the previous row so that the editor action on its second field can move
            // focus to this row.
            var lastView: View? = null
            for (code in device.codes) {
                // if databinding is empty then show all codes!
                if ((codeFilter == null || code == codeFilter!!) && (code.selected == null || code.selected)) {
                    val codeView = inflate(activityV2, R.layout.component_counter_reading) as View
                    // The row is registered before its listeners are created, so the remove button
                    // below can find it in the map.
                    codeViews[code] = codeView

                    // Initiate views for this codeView
                    val cbMeterReadingValueType = codeView.findViewById<CheckBox>(R.id.cbMeterReadingValueType)
                    val btnMeterReadingDate = codeView.findViewById<AppCompatImageButton>(R.id.btnMeterReadingDate)
                    val cbBroken = codeView.findViewById<CheckBox>(R.id.cbBrokenDevice)

                    // Show broken checkbox()
                    if(showBrokenDeviceCheckBox)
                        cbBroken.makeVisible()
                    else
                        cbBroken.makeGone()

                    // Kundenselbstablesung und Datumsknopf nur bei Ablesungsaufträgen
                    val lowerCaseTaskType = this.stack.order.type.value.lowercase(Locale.getDefault())
                    // The order type is lowercased with the default locale. When it does not
                    // contain "ablesung", the customer box and date button are hidden; the hidden
                    // box still holds the code's flag, and retrieveData still reads it.
                    if (!lowerCaseTaskType.contains("ablesung")) {
                        cbMeterReadingValueType.visibility = View.GONE
                        btnMeterReadingDate.visibility =
                            View.GONE
                    }

                    // Starts from the code's stored customer-reading flag, so reopening keeps the
                    // earlier choice.
                    cbMeterReadingValueType.isChecked = code.isReadMeterThroughCustomer

                    // The date button checks the customer box at the moment of the click, not when
                    // the row was built.
                    btnMeterReadingDate.setOnClickListener { pickMeterReadingDate(it, cbMeterReadingValueType) }

                    val et_vk = codeView.findViewById<EditText>(R.id.et_counter0)
                    val et_nk = codeView.findViewById<EditText>(R.id.et_counter1)
                    // With scale 0 the row has a single field: the second field and the dot view
                    // are hidden.
                    val noFloatingPointNumber = code.scale == 0
                    if (noFloatingPointNumber) {
                        et_nk.visibility = View.GONE
                        val dotView = codeView.findViewById<View>(R.id.textView14)
                        dotView.visibility = View.GONE
                    }

                    val removeButton = codeView.findViewById<ImageView>(R.id.ivRemoveCode)
                    // Only codes flagged as newly added from a meter reading get a visible remove
                    // button.
                    if (code.isNewAddedCodeFromMeterReading) {
                        removeButton.visibility = View.VISIBLE

                        removeButton.setOnClickListener {
                            // Removes the code from the device and its row from the map. The view
                            // is removed only when both removals succeeded; otherwise the row
                            // stays and the user sees an error.
                            val removedCodeFromDevice = device.codes.remove(code)
                            val removedCodeFromCodeViewsMap = codeViews.remove(code)

                            if (removedCodeFromDevice && removedCodeFromCodeViewsMap != null) {
                                rootView.removeView(removedCodeFromCodeViewsMap)
                            } else {
                                Toast.makeText(
                                    rootView.context,
                                    R.string.error_remove_code,
                                    Toast.LENGTH_LONG
                                ).show()

                                Bugfender.w(TAG, "CounterReadingComponent#setData - removedCodeFromDevice = $removedCodeFromDevice, removedCodeFromCodeViewsMap = ${removedCodeFromCodeViewsMap != null}")
                            }
                        }
                    }

                    val imgVoice = codeView.findViewById<ImageView>(R.id.img_voice)
                    val callbackView = object : IVoiceRecognitionCallback {
                        override fun onVoiceResults(result: String) {
                            // Empty speech results give null and leave both fields unchanged. The
                            // first part of the result always replaces the first field.
                            val (vk, nk) = formatVoiceInput(result, !noFloatingPointNumber) ?: return

                            et_vk.setText(vk)

                            // The second part is null only for scale-0 codes, so their hidden
                            // field is never written.
                            if (nk != null)
                                et_nk.setText(nk)
                        }

                        override fun onEndOfSpeech() {
                            imgVoice.setImageResource(R.drawable.ic_keyboard_voice_white_24dp)
                        }

                        override fun onError(error: String) {
                            //must be done on the main thread
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(
                                    rootView.context,
                                    error,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                    // Each row gets its own recognizer bound to this row's fields.
                    val vr = VoiceRecognition(activityV2, callbackView)
                    // The accent icon shows while recording, and onEndOfSpeech switches back to
                    // the white icon.
                    imgVoice.setOnClickListener { view ->
                        (view as ImageView).setImageResource(R.drawable.ic_keyboard_voice_accent_24dp)

                        vr.startRecording()
                    }
                    val tv_label = codeView.findViewById<TextView>(R.id.tv_label)
                    val tv_obis_code = codeView.findViewById<TextView>(R.id.tv_obis_code)

                    val tvOldDeviceValue = codeView.findViewById<TextView>(R.id.tvOldDeviceValue)

                    // The last meter value line appears only when the setting is on and the code
                    // has a previous reading.
                    if (SettingsService.getSettings().isCbLastMeterValue && code.lastMeterReadingValue != null) {
                        tvOldDeviceValue.text = rootView.context.getString(R.string.last_meter_value, code.lastMeterReadingValue!!.toString())
                        tvOldDeviceValue.visibility = View.VISIBLE
                    }

                    val valueBeforeSplit: String
                    val valueAfterSplit: String

                    if (code.value != null) {
                        // The Double goes through BigDecimal so plain notation is used. 12.5
                        // splits into "12" and "5", and 1.0E10 becomes "10000000000", whose
                        // missing fraction falls back to "0".
                        val s = code.value!!.toBigDecimal().toPlainString().split(".").toTypedArray()
                        valueBeforeSplit = s[0]
                        valueAfterSplit = s.getOrElse(1) { "0" }
                    } else {
                        // A code without a value shows empty fields, which validate then reports
                        // as required input.
                        valueBeforeSplit = ""
                        valueAfterSplit = ""
                    }

                    et_vk.setText(valueBeforeSplit)
                    if (!noFloatingPointNumber)
                        et_nk.setText(valueAfterSplit)

                    // The editor action on the first field moves focus to the second field when it
                    // exists. Returning false lets the default action run as well.
                    et_vk.setOnEditorActionListener { _, _, _ ->
                        if (!noFloatingPointNumber) {
                            et_nk.requestFocus()
                        }

                        false
                    }

                    // Links the previous row's second field to this row's first field, so the
                    // editor action steps through the rows.
                    lastView?.let {
                        val et_nk_lastView = it.findViewById<EditText>(R.id.et_counter1)
                        et_nk_lastView.setOnEditorActionListener { _, _, _ ->
                            et_vk.requestFocus()
                            false
                        }
                    }

                    tv_label.text = code.name
                    tv_obis_code.text = code.code

                    // Rows are added in device.codes order, after the no-codes label.
                    rootView.addView(codeView) // add codeView to the rootView
                    lastView = codeView
                }
            }
        } else {
            tvnoCode.visibility = View.VISIBLE
        }

        // Registers the callback each time the rows are refreshed. Whenever the device invokes it,
        // reloadView rebuilds the rows from device.codes.
        device.setReloadCodes {
            reloadView()
        }
    }

    /**
     * The date of a customer reading: date and time dialogs when the customer-reading box is
     * checked, else a hint.
     */
    private fun pickMeterReadingDate(button: View, cbMeterReadingValueType: CheckBox) {
        // The date can only be picked while the customer box is checked; otherwise an info toast
        // explains this.
        if (cbMeterReadingValueType.isChecked) {
            // The calendar starts at the current moment, so the dialogs open on today's date and
            // time.
            val calendar = Calendar.getInstance(Locale.GERMANY)

            val tpickerSelectionCallback = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)

                // The date is stored on the device, not on the code, so it applies to every code
                // row of this device. It is stored only once a time has been chosen.
                device.setDate(calendar) //Kundenselbstablesung Messwertdatum

                // Posting to the button queues the toast on the thread that owns the view.
                button.post {
                    FancyToast.makeText(
                        button.context,
                        "Datum bei allen zugehörigen Zählwerken dieses Geräts angepasst.",
                        FancyToast.LENGTH_LONG,
                        FancyToast.SUCCESS,
                        false
                    ).show()
                }
            }

            // The date dialog opens first. Its zero-based month goes straight into Calendar.MONTH,
            // and then the time dialog opens with the calendar's current hour and minute.
            val datePickerSelectionCallback = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                TimePickerDialog(
                    activityV2,
                    R.style.DatePickerDialogTheme,
                    tpickerSelectionCallback,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true
                ).show()
            }

            // The time dialog uses 24-hour format. Cancelling either dialog leaves the device date
            // unchanged.
            DatePickerDialog(
                activityV2,
                R.style.DatePickerDialogTheme,
                datePickerSelectionCallback,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()

        } else {
            // Shown instead of the dialogs when customer reading is unchecked.
            button.post {
                FancyToast.makeText(
                    button.context,
                    "Das Datum kann nur bei aktiver Kundenselbstablesung gesetzt werden.",
                    FancyToast.LENGTH_LONG,
                    FancyToast.INFO,
                    false
                ).show()
            }
        }
    }

    /**
     * Rebuilds the rows with the same filter and bindings as refreshData. It does not set the
     * last-meter-value line.
     */
    private fun reloadView() {
        // Unlike refreshData, this does not re-add the no-codes label, reset ignoreErrorMessage,
        // look up the device again or re-read the bindings. It reuses the stored device,
        // codeFilter and showBrokenDeviceCheckBox.
        codeViews.clear()
        rootView.removeAllViews() // clear gui

        // Serves the same focus chaining across rows as in refreshData.
        var lastView: View? = null
        // if databinding is empty then show all codes!
        for (code in device.codes) {
            // The same selection rule as refreshData: codes with selected false are hidden, and a
            // null filter shows all the others.
            if ((codeFilter == null || code == codeFilter!!) && (code.selected == null || code.selected)) {
                val codeView = inflate(activityV2, R.layout.component_counter_reading) as View
                codeViews[code] = codeView
                val cbMeterReadingValueType = codeView.findViewById<CheckBox>(R.id.cbMeterReadingValueType)

                val btnMeterReadingDate = codeView.findViewById<AppCompatImageButton>(R.id.btnMeterReadingDate)
                val cbBroken = codeView.findViewById<CheckBox>(R.id.cbBrokenDevice)

                if(showBrokenDeviceCheckBox)
                    cbBroken.makeVisible()
                else
                    cbBroken.makeGone()

                // Kundenselbstablesung und Datumsknopf nur bei Ablesungsaufträgen
                val lowerCaseTaskType = this.stack.order.type.value.lowercase(Locale.getDefault())
                if (!lowerCaseTaskType.contains("ablesung")) {
                    cbMeterReadingValueType.visibility = View.GONE
                    btnMeterReadingDate.visibility =
                        View.GONE
                }

                cbMeterReadingValueType.isChecked = code.isReadMeterThroughCustomer

                btnMeterReadingDate.setOnClickListener { pickMeterReadingDate(it, cbMeterReadingValueType) }

                val et_vk = codeView.findViewById<EditText>(R.id.et_counter0)
                val et_nk = codeView.findViewById<EditText>(R.id.et_counter1)
                val noFloatingPointNumber = code.scale == 0
                if (noFloatingPointNumber) {
                    et_nk.visibility = View.GONE
                    val dotView = codeView.findViewById<View>(R.id.textView14)
                    dotView.visibility = View.GONE
                }

                val removeButton = codeView.findViewById<ImageView>(R.id.ivRemoveCode)
                if (code.isNewAddedCodeFromMeterReading) {
                    removeButton.visibility = View.VISIBLE

                    removeButton.setOnClickListener {
                        // Both removals must succeed for the view to go. The row then disappears
                        // without a full rebuild.
                        val removedCodeFromDevice = device.codes.remove(code)
                        val removedCodeFromCodeViewsMap = codeViews.remove(code)

                        if (removedCodeFromDevice && removedCodeFromCodeViewsMap != null) {
                            rootView.removeView(removedCodeFromCodeViewsMap)
                        } else {
                            Toast.makeText(
                                rootView.context,
                                R.string.error_remove_code,
                                Toast.LENGTH_LONG
                            ).show()

                            Bugfender.w(TAG, "CounterReadingComponent#setData - removedCodeFromDevice = $removedCodeFromDevice, removedCodeFromCodeViewsMap = ${removedCodeFromCodeViewsMap != null}")
                        }
                    }
                }

                val imgVoice = codeView.findViewById<ImageView>(R.id.img_voice)
                val callbackView = object : IVoiceRecognitionCallback {
                    override fun onVoiceResults(result: String) {
                        // Empty speech gives null and changes nothing. Scale-0 codes get only the
                        // first part.
                        val (vk, nk) = formatVoiceInput(result, !noFloatingPointNumber) ?: return

                        et_vk.setText(vk)

                        if (nk != null)
                            et_nk.setText(nk)
                    }

                    override fun onEndOfSpeech() {
                        imgVoice.setImageResource(R.drawable.ic_keyboard_voice_white_24dp)
                    }

                    override fun onError(error: String) {
                        //must be done on the main thread
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(rootView.context, error, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                val vr = VoiceRecognition(activityV2, callbackView)
                imgVoice.setOnClickListener { view ->
                    (view as ImageView).setImageResource(R.drawable.ic_keyboard_voice_accent_24dp)

                    vr.startRecording()
                }
                val tv_label = codeView.findViewById<TextView>(R.id.tv_label)
                val tv_obis_code = codeView.findViewById<TextView>(R.id.tv_obis_code)

                val value: String
                val value2: String

                // Values are split the same way as in refreshData, for example 12.5 into "12" and
                // "5". The fields are empty when no value is stored.
                if (code.value != null) {
                    val s = code.value!!.toBigDecimal().toPlainString().split(".").toTypedArray()
                    value = s[0]
                    value2 = s.getOrElse(1) { "0" }
                } else {
                    value = ""
                    value2 = ""
                }

                et_vk.setText(value)
                if (!noFloatingPointNumber)
                    et_nk.setText(value2)


                et_vk.setOnEditorActionListener { _, _, _ ->
                    if (!noFloatingPointNumber) {
                        et_nk.requestFocus()
                    }

                    false
                }

                // Chains the previous row's second field to this row's first field for the editor
                // action.
                lastView?.let {
                    val et_nk_lastView = it.findViewById<EditText>(R.id.et_counter1)
                    et_nk_lastView.setOnEditorActionListener { _, _, _ ->
                        et_vk.requestFocus()
                        false
                    }
                }

                tv_label.text = code.name
                tv_obis_code.text = code.code

                // Rows appear in device.codes order. The map keeps no order of its own.
                rootView.addView(codeView) // add codeView to the rootView
                lastView = codeView
            }
        }
    }

    /**
     * Keeps only digits, commas, dots and pipes from the input, then turns commas into dots. "12,5
     * kWh" becomes "12.5", giving "12" and "5". An input with no digits gives an empty first part.
     */
    internal fun formatVoiceInput(input: String, commaAllowed: Boolean): StringNum? {
        if (input.isEmpty())
            return null

        // Nur Zahlen und Komma
        val numStr = input.replace("[^\\d|,.]".toRegex(), "").replace(",", ".")

        // Only the first two pieces are used, so "1.2.3" gives "1" and "2", and "5," gives "5" and
        // an empty second part.
        if (numStr.contains(".")) {
            if (commaAllowed) {
                val s = numStr.split(".").toTypedArray()
                return StringNum(s[0], s[1])
            } else {
                // Without a fraction field, everything after the first dot is dropped without
                // rounding, so "12.7" gives "12".
                val index = numStr.indexOf(".")
                val sb = numStr.substring(0, index)
                return StringNum(sb, null)
            }
        } else {
            // With no separator, a code with a fraction field gets "0" there, so "42" fills "42"
            // and "0".
            return StringNum(numStr, if (commaAllowed) "0" else null)
        }
    }
}
