/*
 * A form component that lets the user scan a barcode, normalizes the scanned text, shows it in an
 * editable field and writes it back to the object stack. Construction inflates the layout, fills
 * label, field and button text from the databinding map through refreshData and wires the scan
 * button to a scanner dialog. retrieveData copies whatever the field holds into the stack under
 * the "data" key. validate checks that text against an optional regex or requires it to be
 * non-empty.
 */
package de.norlerex.dev.wfc.gui.components

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import bayern.kickner.barcode_scanner_library.BarcodeScannerDialogV2
import bayern.kickner.barcode_scanner_library.Torch
import bayern.kickner.kotlin_extensions_android.vibrate

import de.norlerex.R
import de.norlerex.dev.wfc.WFC
import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.kotlin.toStringOrDefault
import de.norlerex.dev.wfc.managers.NewFlashlightService
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

import java.util.regex.Pattern

class BarcodeScanComponent(
        private val activityV2: ProcessConfigurationActivityV2,
        private val stack: PcObjStack,
        private val databinding: DatabindingMap
) : IBaseComponent {

    companion object {
        /**
         * Brace-wrapped input is replaced by group 1 of the device number pattern when that
         * pattern finds a match, and is kept unchanged otherwise. A "]C1" prefix is cut off, so
         * "]C1ABC" becomes "ABC". Any other input comes back as it is.
         */
        fun prepaireBarcodeResult(result: String): String {
            var tmpResult = result

            // result wrapped in curly braces
            if (tmpResult.startsWith("{") && tmpResult.endsWith("}")) {
                // use the DataMatrix pattern to extract the device no from the string
                val dataMatrixMacther = WFC.DATA_MATRIX_DEVICE_NO_PATTERN.matcher(tmpResult)
                if (dataMatrixMacther.find()) {
                    // group(1) can be null when the group took no part in the match, and then the
                    // whole input is kept.
                    dataMatrixMacther.group(1)?.let { tmpResult = it }
                }
            } else if (tmpResult.startsWith("]C1")) {
                // strip the "]C1" symbology identifier prefix
                tmpResult = tmpResult.substring(3)
            }

            return tmpResult
        }
    }

    @Suppress("LocalVariableName")
    private val rootView: View = View.inflate(activityV2, R.layout.component_barcodescan, null)
    private val btnScan: Button = rootView.findViewById(R.id.button_barcode)
    private val etScannedItems: EditText = rootView.findViewById(R.id.tv_scanneditem)
    private val tvLabel = rootView.findViewById<TextView>(R.id.tv_label)

    /**
     * Holds the last normalized scan and is set only by the scan callback. retrieveData reads the
     * field instead, so edits made after a scan are what gets stored.
     */
    private var result: String? = null

    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_BUTTON_LABEL = "button_label"

    private val DATABINDING_KEY_DATA = "data"
    private val DATABINDING_KEY_VALIDATE = "validate"
    private val DATABINDING_KEY_VALIDATION_REGEX = "validation_regex"
    private val DATABINDING_KEY_VALIDATION_LABEL = "validation_label"

    private val DATABINDING_KEY_RAW_DATA = "raw_data"

    /**
     * The key properties above must be initialized before this block runs, because refreshData
     * reads them.
     */
    init {
        refreshData()

        btnScan.setOnClickListener {
            // After a result arrives, the field is shown and filled, the device vibrates and the
            // torch state is restored after a delay.
            BarcodeScannerDialogV2(
                    activity = activityV2,
                    torch = Torch.Manual,
                    onBarcodeResult = {
                        result = prepaireBarcodeResult(it)
                        etScannedItems.visibility = View.VISIBLE
                        etScannedItems.setText(result)

                        // Vibration starten
                        activityV2.vibrate()

                        // Flashlight zurücksetzen
                        NewFlashlightService.restoreTorchStateDelayed(activityV2)
                    }
            )
        }
    }

    override fun refreshData() {
        // Check for dynamic label
        with(databinding) {
            // Label and data are resolved through the stack using the map. The button label is
            // read straight from the map and falls back to "Barcode Scannen".
            tvLabel.text = stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_LABEL).toStringOrDefault()

            // Dynamisches Data-Element auflösen
            etScannedItems.setText(
                    stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_DATA).toStringOrDefault()
            )

            // Button Label
            btnScan.text = default_(
                    get(DATABINDING_KEY_BUTTON_LABEL),
                    "Barcode Scannen"
            )
        }
    }

    override val view: View get() {
        return rootView
    }

    override fun retrieveData(): Boolean {
        // Always reports success and stores the field text, even when it is empty.
        stack.setWithDatabindingMap(databinding, DATABINDING_KEY_DATA, etScannedItems.text.toString())
        return true
    }

    override fun validate(): ValidationResult {
        // Only the label's error is cleared here. An earlier error on the field stays until the
        // next failure overwrites it.
        tvLabel.error = null
        return if (databinding.getAsBoolean(DATABINDING_KEY_VALIDATE)) {
            databinding.get(DATABINDING_KEY_VALIDATION_REGEX)
                    ?.let {
                        // matches() requires the whole text to fit the regex, so "\d+" rejects
                        // "123a".
                        if (Pattern.compile(it).matcher(etScannedItems.text).matches()) {
                            ValidationResult.Success
                        } else {
                            // In the regex branch the error text is resolved through the stack. In
                            // the empty-text branch below it is read straight from the map.
                            etScannedItems.error = stack
                                    .getWithDatabindingMap<CharSequence>(databinding, DATABINDING_KEY_VALIDATION_LABEL)
                                    ?: rootView.context.resources.getString(R.string.edittext_component_default_error)
                            ValidationResult.Failed()
                        }
                    } ?: run {
                        if (etScannedItems.text.toString().isEmpty()) {
                            etScannedItems.error = databinding.get(DATABINDING_KEY_VALIDATION_LABEL)
                                    ?: rootView.context.resources.getString(R.string.edittext_component_default_error)

                            ValidationResult.Failed()
                        } else {
                            ValidationResult.Success
                        }
                    }
        } else {
            // With validation turned off, empty text still fails, but no error text is set on the
            // field.
            if (etScannedItems.text.toString().isEmpty()) ValidationResult.Failed() else ValidationResult.Success
        }
    }
}
