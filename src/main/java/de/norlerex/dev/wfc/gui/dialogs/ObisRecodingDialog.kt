/*
 * Lets the user view, add and delete OBIS recoding rows, each pairing a branch with one key and
 * value from that branch's table. The passed list is edited in place, so the caller sees every
 * change without a result callback. createLines rebuilds one row per table entry across all
 * branches. Additions go through ObisRecodingLineDialog and then trigger a full rebuild, while a
 * deletion removes only its own row view.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.norlerex.R
import de.norlerex.dev.wfc.enums.CatalogType
import de.norlerex.dev.wfc.model.Branch
import de.norlerex.dev.wfc.model.BranchObisRecoding
import de.norlerex.dev.wfc.services.CatalogService

class ObisRecodingDialog(private val activity : Activity, private val branchObisRecodingList : MutableList<BranchObisRecoding>) {

    /**
     * The branch catalog is loaded once at construction and passed as the choices for new rows.
     */
    private val branches : List<Branch> = CatalogService.getInstance().getCatalogByType(CatalogType.BRANCH).elements.map { element -> Branch(element) }.toList()
    /**
     * Assigned at the end of init; the OK listener reads it only on click, which comes after that.
     */
    private lateinit var dialog : AlertDialog

    init {
        val view = View.inflate(activity, R.layout.obis_recoding_dialog, null)

        var llRows = view.findViewById<LinearLayout>(R.id.llScrollLayout)
        createLines(llRows)

        view.findViewById<Button>(R.id.btnOk).setOnClickListener {
            dialog.dismiss()
        }

        view.findViewById<ImageButton>(R.id.btnAdd).setOnClickListener {
            addNewLine(llRows)
        }

        dialog = AlertDialog.Builder(activity)
            .setTitle("OBIS-Umschlüsselung")
            .setView(view)
            .setCancelable(false)
            .create()
    }

    private fun createLines(llRows : LinearLayout) {
        // Clearing first keeps each rebuild from duplicating the rows already shown.
        llRows.removeAllViews()

        for (obisRecoding in branchObisRecodingList) {
            for (obisRecodingLine in obisRecoding.obisTable) {
                val view = View.inflate(activity, R.layout.obis_recording_line, null)

                view.findViewById<TextView>(R.id.tvBranch).apply {
                    text = obisRecoding.branch.value
                }

                view.findViewById<TextView>(R.id.tvFunk).apply {
                    text = obisRecodingLine.key
                }

                view.findViewById<TextView>(R.id.tvBilling).apply {
                    text = obisRecodingLine.value
                }

                view.findViewById<ImageView>(R.id.ivDelete).apply {
                    setOnClickListener {
                        // Removes the key from the first list entry with an equal branch. That
                        // branch entry itself stays in the list, even when its table becomes
                        // empty.
                        branchObisRecodingList.firstOrNull{ obisRecoding2 -> obisRecoding2.branch == obisRecoding.branch }?.obisTable?.remove(obisRecodingLine.key)
                        llRows.removeView(view)
                    }
                }

                llRows.addView(view)
            }
        }
    }

    private fun addNewLine(llRows : LinearLayout) {
        ObisRecodingLineDialog(activity, branches) { branch, obisFunk, obisBilling ->
            val existingBranch = branchObisRecodingList.firstOrNull { it.branch == branch }
            // Example: a new key for a branch without an entry creates a one-pair table for it. A
            // key already present for a known branch has its value overwritten, so each branch
            // holds one value per key.
            if(existingBranch == null) {
                branchObisRecodingList.add(BranchObisRecoding(branch, mutableMapOf(Pair(obisFunk, obisBilling))))
            } else {
                existingBranch.obisTable[obisFunk] = obisBilling
            }

            // Rebuilding all rows keeps their order and content matching the list after an add or
            // overwrite.
            createLines(llRows)
        }.show()
    }

    fun show() {
        dialog.show()
    }
}
