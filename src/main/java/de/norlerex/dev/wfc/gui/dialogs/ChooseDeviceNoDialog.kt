/*
 * Shows a dialog that lets the user choose between the device number from the order and the one
 * found by the read-out, and calls onFinished whenever the dialog closes. Choosing the order's
 * number only dismisses. Choosing the read-out number reveals a confirmation row, and its button
 * writes that number into the shared Device before dismissing. An instance recreated from saved
 * state removes itself in onCreate, because the no-arg constructor only supplies placeholder data
 * and an empty callback.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment
import de.norlerex.R
import de.norlerex.dev.wfc.model.Device

class ChooseDeviceNoDialog(
    private val device: Device,
    private val deviceNoReadOut: String,
    private val onFinished: () -> Unit
) : DialogFragment() {

    constructor() : this(Device(), "", {}) // only for the FragmentManager's recreation; onCreate removes that instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated after rotation or process restore: the callback went with the old screen.
        if (savedInstanceState != null) {
            // Turning off showsDialog before dismissing stops the fragment from building a dialog
            // around the placeholder Device.
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val contentView = View.inflate(requireContext(), R.layout.choose_device_no_dialog_layout, null)

        val btnResultFromPlugin: Button = contentView.findViewById(R.id.btnPluginResult)
        val btnResultFromOrder: Button = contentView.findViewById(R.id.btnOrderResult)
        val llConfirmation: LinearLayoutCompat = contentView.findViewById(R.id.llConfirmation)
        val btnConfirmation: Button = contentView.findViewById(R.id.btnConfirm)

        btnResultFromOrder.text = "Gerätenummer aus Auftrag:\n" + device.no //Geräte-ID aus dem Auftrag
        btnResultFromPlugin.text = "Gerätenummer aus Auslesung:\n" + deviceNoReadOut //Über Auslesung ermittelte Geräte-ID
        btnResultFromOrder.setOnClickListener {
            dismissAllowingStateLoss()
        }
        // This only reveals the confirmation row; device.no stays unchanged until btnConfirm is
        // tapped.
        btnResultFromPlugin.setOnClickListener {
            llConfirmation.visibility = View.VISIBLE
        }
        btnConfirmation.setOnClickListener {
            // This changes the passed-in Device object in place, so the caller sees the read-out
            // number when onFinished runs.
            device.no = deviceNoReadOut
            dismissAllowingStateLoss()
        }

        return AlertDialog.Builder(requireContext())
            .setTitle("Unterschiedliche Gerätenummern")
            .setView(contentView)
            .create()
    }

    /**
     * Runs however the dialog closes, including back or outside taps, so onFinished fires whether
     * or not device.no was changed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onFinished.invoke()
    }
}
