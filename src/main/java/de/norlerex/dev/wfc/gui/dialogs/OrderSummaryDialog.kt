/*
 * Shows a read-only summary of an order and asks the user to finish or cancel. The summary covers
 * the order number, the consumer address when present, and each device with its selected codes'
 * current and last readings. onCreateDialog inflates the wrapper, fills llContents through
 * loadData, and ties the positive and negative buttons to continueBtn and cancelBtn.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment

import de.norlerex.R
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.model.Code
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.Order

class OrderSummaryDialog(
    private val order: Order,
    private val continueBtn: () -> Unit,
    private val cancelBtn: () -> Unit
) :
    DialogFragment() {

    // For the FragmentManager when it recreates the screen; such a dialog removes itself in onCreate.
    constructor() : this(Order(), {}, {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated (rotation, process restore): the callbacks went with the old screen, so the
        // dialog goes without being built from the placeholders.
        if (savedInstanceState != null) { showsDialog = false; dismissAllowingStateLoss() }
    }

    /**
     * Views are added in a fixed order: the order number, the address, the heading, then one block
     * per device.
     */
    private fun loadData(linearLayout: LinearLayoutCompat) {
        val address = order.getAddressByType(AddressType.CONSUMER)

        val activity = requireContext()

        val tvFor = View.inflate(activity, R.layout.simple_text_view, null) as TextView
        tvFor.text = "für ${order.no}\n"
        tvFor.gravity = Gravity.CENTER
        linearLayout.addView(tvFor)

        // When there is no consumer address, no address line is added.
        if (address != null) {
            val tvAddress = View.inflate(activity, R.layout.simple_text_view, null) as TextView
            tvAddress.text = address.getWellFormedAddress()
            tvAddress.gravity = Gravity.CENTER
            linearLayout.addView(tvAddress)
        }

        val tvMeters = View.inflate(activity, R.layout.simple_text_view, null) as TextView
        tvMeters.text = "\nZählerdaten"
        tvMeters.setTypeface(null, Typeface.BOLD)
        linearLayout.addView(tvMeters)

        order.devices.forEach { device: Device ->
            val tvDevice = View.inflate(activity, R.layout.simple_text_view, null) as TextView
            tvDevice.text = "\n${device.no} (${device.option})"
            linearLayout.addView(tvDevice)

            val deviceCodes = device.codes

            // A device with null or empty codes gets a placeholder line, and return@forEach moves
            // on to the next device.
            if (deviceCodes.isNullOrEmpty()) {
                val tvNoCodes = View.inflate(activity, R.layout.simple_text_view, null) as TextView
                tvNoCodes.text = "Keine Zählwerke vorhanden"
                linearLayout.addView(tvNoCodes)
                return@forEach
            }

            // Only selected codes are listed. A device whose codes all exist but none are selected
            // shows just its header line, without the placeholder.
            val codes = deviceCodes.filter { it.selected }

            codes.forEach { code: Code ->
                val tvCode = View.inflate(activity, R.layout.obis_text_view, null)

                tvCode.findViewById<TextView>(R.id.tvObis).text = "${code.code}:"
                tvCode.findViewById<TextView>(R.id.tvValue).text = code.value.toString()
                // A missing last reading shows as " (-)". For example, a code X with value 5 and
                // no earlier reading reads "X:", "5", " (-)".
                tvCode.findViewById<TextView>(R.id.tvOldValue).text =
                    " (${code.lastMeterReadingValue ?: "-"})"

                linearLayout.addView(tvCode)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val wrappingLayout = View.inflate(requireContext(), R.layout.summary_finish_order, null)

        val llContents: LinearLayoutCompat = wrappingLayout.findViewById(R.id.llContents)

        loadData(llContents)

        // Standard AlertDialog buttons close the dialog after running their callback, so
        // continueBtn and cancelBtn do not need to dismiss it.
        val b = AlertDialog.Builder(requireActivity())
            .setView(wrappingLayout)
            .setPositiveButton(R.string.finish) { _, _ -> continueBtn() }
            .setNegativeButton(R.string.cancel) { _, _ -> cancelBtn() }
            .create()

        return b
    }

    fun show(activity: AppCompatActivity) {
        // The fixed tag is the name the fragment manager registers this dialog under.
        super.show(activity.supportFragmentManager, "OrderSummaryDialog")
    }

}
