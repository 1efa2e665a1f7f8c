package de.norlerex.dev.wfc.gui.components

import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

/**
 * Warning Component that displays warning messages
 *
 * Print a warning message optionally bound to databinding.
 * message - (optional; default = "Nicht angegeben") the text of the warning
 * show_cancel_button - (optional; default = true) shows a button that cancels the process
 * block_process - (optional) blocks moving forward in the process while the cancel button is visible
 *
 * */
class WarningComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databinding: DatabindingMap
) : IBaseComponent {

    private val DATABINDING_KEY_MESSAGE = "message"
    private val DATABINDING_KEY_SHOW_CANCEL_BUTTON = "show_cancel_button"
    private val DATABINDING_KEY_BLOCK_PROCESS = "block_process"

    private val rootView = inflate(activityV2, R.layout.component_warning)

    private val tvWarning: TextView
    private val btnCancel: Button

    init {
        tvWarning = rootView.findViewById(R.id.tv_label)
        btnCancel = rootView.findViewById(R.id.button_cancel)
        // Cancels the whole process, passing true to the activity's cancel.
        btnCancel.setOnClickListener {
            activityV2.cancel(true)
        }
        // Called last, after both views are looked up, because refreshData writes to them.
        refreshData()
    }

    override val view: View get() = rootView

    override fun refreshData() {
        // Shows "Nicht angegeben" when the message binding is absent.
        tvWarning.text = databinding.get(DATABINDING_KEY_MESSAGE).default_("Nicht angegeben")
        // Defaults to true, so the cancel button shows unless the binding turns it off.
        btnCancel.visibility = if(databinding.getAsBoolean(DATABINDING_KEY_SHOW_CANCEL_BUTTON, true)) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun validate(): ValidationResult {
        val result: ValidationResult
        // Blocking needs both a visible cancel button and block_process; with show_cancel_button
        // false the warning never blocks, whatever block_process says.
        result = if(btnCancel.visibility == View.VISIBLE && databinding.getAsBoolean(DATABINDING_KEY_BLOCK_PROCESS)) {
            // The toast is shown on every failed validation, so each attempt to move on repeats
            // it.
            Toast.makeText(activityV2, R.string.process_blocked, Toast.LENGTH_LONG)
                .show()
            ValidationResult.Failed()
        } else {
            ValidationResult.Success
        }
        return result
    }

    override fun retrieveData(): Boolean  = true
}
