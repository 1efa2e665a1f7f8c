/*
 * Shows a non-cancelable dialog listing the stored order view lines, each with a header and a
 * footer checkbox. The constructor inflates the layout, wires both buttons, fills the list from
 * DynamicOrderViewStorage and only then builds the dialog. Checkbox changes are written straight
 * into the row objects held by the adapter. Save hands those rows back to storage, shows a restart
 * notice and closes the dialog; Cancel only closes it.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.checkbox.MaterialCheckBox
import de.norlerex.R
import de.norlerex.dev.wfc.gui.viewholders.OrderViewHelper
import de.norlerex.dev.wfc.managers.DynamicOrderViewStorage
import de.norlerex.dev.wfc.services.showErrorDialogJ

class DynamicViewSettingsDialog(private val activity: Activity) {

    val rootView: View = View.inflate(activity, R.layout.dynamic_view_settings_dialog, null)
    val listView: ListView = rootView.findViewById(R.id.lvItems)
    /**
     * Assigned in init after the buttons are wired; their listeners only read it when clicked,
     * after construction has finished.
     */
    val dialog: AlertDialog

    init {
        initButtons()
        initList()
        dialog = AlertDialog.Builder(activity)
            .setView(rootView)
            .setCancelable(false)
            .create()
    }

    private fun initButtons() {
        val btnCancel = rootView.findViewById<Button>(R.id.btnCancel)
        val btnSave = rootView.findViewById<Button>(R.id.btnSave)

        btnCancel.setOnClickListener { dismiss() }
        btnSave.setOnClickListener {
            // The adapter's rows already carry every checkbox change, so storing them saves the
            // current state of all lines at once.
            DynamicOrderViewStorage.storeSettingsList((listView.adapter as Adapter).rows)
            showErrorDialogJ(activity, R.string.restart, R.string.restart_may_required_msg)
            dismiss()
        }
    }

    private fun initList() {
        // Rows are read from storage once per dialog, and the adapter edits these same objects in
        // place.
        listView.adapter = Adapter(activity, rows = DynamicOrderViewStorage.storedSettings)
    }

    private class Adapter(
        context: Context,
        private val resourceId: Int = R.layout.dynamic_view_settings_item,
        val rows: List<OrderViewHelper.OrderLine>
    ) : ArrayAdapter<OrderViewHelper.OrderLine>(context, resourceId, rows) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row view when one is passed; otherwise inflates a new one
            // without a parent.
            val view = convertView ?: View.inflate(context, resourceId, null)
            val line = rows[position]
            val tvName = view.findViewById<TextView>(R.id.tvName)
            val mcbHeader = view.findViewById<MaterialCheckBox>(R.id.mcbHeader)
            val mcbFooter = view.findViewById<MaterialCheckBox>(R.id.mcbFooter)

            // The order type identifier and the line name are joined with no separator.
            tvName.text = line.orderType.identifier + line.name

            // Detach listeners first so restoring the state of a recycled view does not alter another line
            mcbHeader.setOnCheckedChangeListener(null)
            mcbFooter.setOnCheckedChangeListener(null)

            mcbHeader.isChecked = line.showInHeader
            mcbFooter.isChecked = line.showInFooter

            // Each listener captures this position's line, so a toggle changes only that row
            // object.
            mcbHeader.setOnCheckedChangeListener { _, isChecked -> line.showInHeader = isChecked }
            mcbFooter.setOnCheckedChangeListener { _, isChecked -> line.showInFooter = isChecked }

            return view
        }
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun show() {
        dialog.show()
    }
}
