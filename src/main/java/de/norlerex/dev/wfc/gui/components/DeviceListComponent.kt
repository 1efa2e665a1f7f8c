/*
 * Lists the devices of the current order as rows in a vertical container under a label. The
 * "list_light" flag picks either the full or the light row view for every row. refreshData
 * rebuilds the rows from stack.order.devices each time it runs, and retrieveData asks each row to
 * push its selected option back to its device.
 */
package de.norlerex.dev.wfc.gui.components

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.norlerex.R
import de.norlerex.dev.wfc.gui.other.DeviceListElementLightView
import de.norlerex.dev.wfc.gui.other.DeviceListElementView
import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class DeviceListComponent(private val activityV2: ProcessConfigurationActivityV2, private val stack: PcObjStack, private val databinding: DatabindingMap) : IBaseComponent {

    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_LIST_LIGHT = "list_light"

    private var light = false

    /**
     * The container layout holds the label as well as the device rows.
     */
    private val linearLayout: LinearLayout = activityV2.inflate(R.layout.component_device_list_container) as LinearLayout
    private val tvLabel: TextView = linearLayout.findViewById(R.id.textView_label)

    init {
        refreshData()
    }

    override fun hideThisComponent(): Boolean {
        return super.hideThisComponent()
    }

    override fun validate(): ValidationResult {
        return super.validate()
    }

    override val view: View get() {
        return linearLayout
    }

    override fun refreshData() {
        // Without a "label" entry the label is left empty.
        tvLabel.text = databinding.get(DATABINDING_KEY_LABEL).default_("")
        light = databinding.getAsBoolean(DATABINDING_KEY_LIST_LIGHT)
        // Walking from the last child down keeps the remaining indices valid while views are
        // removed. Only device rows are removed, so the label stays and rows are not duplicated on
        // refresh.
        for (index in linearLayout.childCount - 1 downTo 0) {
            val child = linearLayout.getChildAt(index)
            if (child is DeviceListElementView || child is DeviceListElementLightView) linearLayout.removeViewAt(index)
        }

        // One row per device; an empty device list leaves only the label.
        for (device in stack.order.devices) {
            if (light) {
                DeviceListElementLightView(linearLayout.context).also {
                    // Each row is attached to the container first and then given its device.
                    linearLayout.addView(it)
                    it.setDevice(device)
                }
            } else {
                DeviceListElementView(linearLayout.context).also {
                    linearLayout.addView(it)
                    it.setDevice(device)
                }
            }

        }

    }

    override fun retrieveData(): Boolean {

        // Both row types are handled, because the flag may have chosen either; any other child is
        // skipped. The method always returns true.
        for (index in 0 until linearLayout.childCount) {
            val view = linearLayout.getChildAt(index)
            if (view is DeviceListElementView) view.setOptionToDevice()
            else if (view is DeviceListElementLightView) view.setOptionToDevice()
        }

        return true
    }
}
