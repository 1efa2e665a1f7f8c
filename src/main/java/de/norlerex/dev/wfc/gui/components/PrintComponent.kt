/*
 * Offers a print button that checks the Bluetooth permission, lets the user pick a printer device
 * and prints the stack's order with the layout and printer type chosen in two spinners. The
 * constructor wires the views, reads the texts from the databinding map, fills the spinners from
 * the saved settings and attaches the listeners. Because of that, refreshData and retrieveData do
 * nothing. Printing is deferred: print() opens the device list and registers an executer that
 * builds the print job when it runs.
 */
package de.norlerex.dev.wfc.gui.components

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.toStringOrDefault
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.printer.PrinterLayoutManager
import de.norlerex.dev.wfc.services.printer.PrinterService
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.services.showErrorDialogJ

class PrintComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databinding: DatabindingMap,
) : IBaseComponent {

    override val view: View
    private val printButton: Button
    private val tvDescription: TextView
    private val spPrinterLayout: Spinner
    private val spPrinterType: Spinner

    /**
     * Keys looked up in the databinding map for the description text and the button caption.
     */
    private val DATABINDING_KEY_LABEL: String = "label"
    private val DATABINDING_KEY_BUTTON_LABEL: String = "button_label"

    /**
     * One instance per component; it is created in init and handed to
     * PrinterService.setPrinterService on each print.
     */
    private val printerService: PrinterService

    init {
        view = activityV2.inflate(R.layout.component_print)
        printButton = view.findViewById(R.id.button_image_capture)
        tvDescription = view.findViewById(R.id.tv_label)
        spPrinterLayout = view.findViewById(R.id.spPrinterLayout)
        spPrinterType = view.findViewById(R.id.spPrinterType)


        // The help icon uses the error-dialog helper to show the print info texts.
        view.findViewById<View>(R.id.imageView_print_help).setOnClickListener {
            showErrorDialogJ(
                activityV2,
                R.string.print_info_header,
                R.string.print_info_message,
            )
        }

        // This caption is overwritten below from the databinding entry, with the same string as
        // fallback.
        printButton.setText(R.string.print_button_label_default)
        printerService = PrinterService(activityV2) // Initialize the printer service

        tvDescription.text = default_(databinding[DATABINDING_KEY_LABEL], "")
        val buttonDefault = activityV2.getString(R.string.print_button_label_default)
        printButton.text = databinding[DATABINDING_KEY_BUTTON_LABEL].toStringOrDefault(buttonDefault)

        // Filled before the click listener is attached, so a print always finds both adapters set.
        initPrinterSpinners()

        // Set click listener for the print button
        printButton.setOnClickListener {
            // Without the permission only an explanatory dialog appears; no permission request is
            // made here.
            if (hasBluetoothPermission()) {
                print()
            } else {
                showDialog(
                    activityV2,
                    R.string.missing_permission,
                    "Benötigte Berechtigung fehlt. Bitte aktivieren Sie diese in den Systemeinstellungen.",
                )
            }
        }

        refreshData()
    }

    override fun refreshData() {
        // No specific data refresh needed for this component
    }

    override fun retrieveData(): Boolean {
        // No specific data to retrieve
        return true
    }

    private fun hasBluetoothPermission(): Boolean {
        // From API level 31 (S), BLUETOOTH_SCAN and BLUETOOTH_CONNECT must both be granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                activityV2,
                Manifest.permission.BLUETOOTH_SCAN,
            ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                activityV2,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true // Previous versions don't have this permission
        }
    }

    private fun print() {
        printerService.showDeviceList(activityV2)
        // Printing runs once a device has been chosen from the list
        printerService.setExecuter {
            // The lambda reads both spinner selections when it runs, not when print() is called,
            // so a change made while the device list is open is still used.
            printerService.printMessages(
                PrinterLayoutManager(
                    PrinterLayoutManager.Layout.getLayoutFromNameOrDefault(spPrinterLayout.selectedItem.toString()),
                    stack.order,
                ),
                PrinterService.Types.getTypeFromNameOrDefault(spPrinterType.selectedItem.toString()),
            )
        }
        // Turns on execution through the executer and registers this instance through the static
        // setter.
        printerService.setUseExecuter(true)
        PrinterService.setPrinterService(printerService)
    }

    private fun initPrinterSpinners() {
        val layoutAdapter = ArrayAdapter(activityV2, android.R.layout.simple_spinner_dropdown_item, PrinterLayoutManager.Layout.getFilteredLayoutNames())
        spPrinterLayout.adapter = layoutAdapter
        // ArrayAdapter.getPosition gives -1 when the saved layout name is not among the filtered
        // names, and that value is passed to setSelection as it is.
        val layoutIndex = layoutAdapter.getPosition(SettingsService.settings.getPrinterLayout().nameLayout)
        spPrinterLayout.setSelection(layoutIndex)

        // Printer types are listed unfiltered, and the saved type is looked up by name the same
        // way as the layout.
        val typeAdapter = ArrayAdapter(activityV2, android.R.layout.simple_spinner_dropdown_item, PrinterService.Types.getNames())
        spPrinterType.adapter = typeAdapter
        val typeIndex = typeAdapter.getPosition(SettingsService.settings.getPrinterType().getName())
        spPrinterType.setSelection(typeIndex)
    }
}
