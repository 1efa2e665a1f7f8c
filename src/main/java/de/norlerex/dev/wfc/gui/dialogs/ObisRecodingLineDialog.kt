/*
 * Collects two text entries and a branch from the given list, checks them, and hands all three to
 * callbackNewRow before closing. The constructor builds the view and the AlertDialog and wires
 * Save to checkAndFinish and Cancel to dismiss, so show() is the only call a caller needs.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner

import de.norlerex.R
import de.norlerex.dev.wfc.model.Branch

class ObisRecodingLineDialog(
    private val activity: Activity,
    branches: List<Branch>,
    private val callbackNewRow: (Branch, String, String) -> Unit
) {

    /**
     * Assigned last in init, after the button listeners that use it are set up; this works because
     * those listeners can only fire once the dialog has been shown.
     */
    private lateinit var dialog: AlertDialog

    init {
        val content = View.inflate(activity, R.layout.obis_recoding_line_dialog, null)

        val funk: EditText = content.findViewById(R.id.etFunk)
        val billing: EditText = content.findViewById(R.id.etBilling)
        val branch: AppCompatSpinner = content.findViewById(R.id.spBranch)

        branch.adapter =
            ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, branches)

        val save: Button = content.findViewById(R.id.btnSave)
        save.setOnClickListener { checkAndFinish(funk, billing, branch) }

        val cancel: Button = content.findViewById(R.id.btnCancel)
        cancel.setOnClickListener { dialog.dismiss() }

        dialog = AlertDialog.Builder(activity)
            .setView(content)
            .create()
    }

    private fun checkAndFinish(
        etFunk: EditText,
        etBilling: EditText,
        spBranch: AppCompatSpinner
    ) {
        val funk = etFunk.text.toString()
        val bill = etBilling.text.toString()

        // The equality check runs before the blank checks, so two empty fields get this toast
        // rather than the empty-input error.
        if (funk == bill) {
            Toast.makeText(activity, "Beide Felder dürfen nicht gleich sein.", Toast.LENGTH_LONG)
                .show()
            return
        }

        // Each passing check clears that field's earlier error, so a corrected field no longer
        // shows a stale message.
        if (funk.isBlank()) {
            etFunk.error = activity.getString(R.string.empty_input)
            return
        } else {
            etFunk.error = null
        }
        if (bill.isBlank()) {
            etBilling.error = activity.getString(R.string.empty_input)
            return
        } else {
            etBilling.error = null
        }

        // Only the first field must contain at least one '.', ':' or '-'. For example, "1.8" or
        // "1-8" passes, while "18" is flagged as suspicious.
        val pattern = ".*[.:-].*".toRegex()
        if (!pattern.containsMatchIn(funk)) {
            etFunk.error = activity.getString(R.string.suspicious_input)
            return
        } else {
            etFunk.error = null
        }

        // The spinner's current entry is always one of the branches passed to the constructor.
        val branch = spBranch.selectedItem as Branch

        // The fields are read again here, which gives the same strings already checked as funk and
        // bill.
        callbackNewRow(branch, etFunk.text.toString(), etBilling.text.toString())

        dialog.dismiss()
    }

    fun show() {
        dialog.show()
    }

}
