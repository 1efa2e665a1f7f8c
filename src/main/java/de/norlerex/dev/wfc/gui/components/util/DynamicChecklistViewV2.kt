/*
 * Builds a checklist view by inflating a root layout and placing a header row with two "all"
 * checkboxes at the top of the element list. Each call to createNewChecklistLineAndAdd then
 * appends one row for an Element, after the header and in call order. A row shows position,
 * description, check and fault state, type and effect, and tapping it shows or hides a detail
 * section. This class sets no listeners on the "all" checkboxes or on the row checkboxes, so
 * callers use the returned row and the public fields.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout

import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.model.maintenance.Element

class DynamicChecklistViewV2 (private val context: Context): IComponentView {

    override val rootView = inflate(context, R.layout.dynamic_checklist_root_component_v2)
    private val elementsHeader = inflate(context, R.layout.dynamic_checklist_row_header_v2)
    val cbCheckAll = elementsHeader.findViewById<AppCompatCheckBox>(R.id.swCheckedAll)
    val cbFaultAll = elementsHeader.findViewById<AppCompatCheckBox>(R.id.swFaultAll)
    val llElements: LinearLayoutCompat = rootView.findViewById<LinearLayoutCompat>(R.id.llElements)
    private val tvError: TextView = rootView.findViewById<TextView>(R.id.tvError)

    private val arrowDown = AppCompatResources.getDrawable(context, R.drawable.ic_outline_arrow_drop_down_24_clean)
    private val arrowUp = AppCompatResources.getDrawable(context, R.drawable.ic_baseline_arrow_drop_up_24_clean)

    init {
        // The header is added here, so it is always the first child of llElements and every row
        // added later comes after it.
        llElements.addView(elementsHeader)
    }

    fun setError(msg: String?) {
        // A null message clears the error line by setting an empty string.
        tvError.text = msg ?: ""
    }

    fun createNewChecklistLineAndAdd(checklistElement: Element) : View {
        val view = inflate(context, R.layout.dynamic_checklist_row_v2)

        val positionId = view.findViewById<TextView>(R.id.tvPositionsId)
        val description = view.findViewById<TextView>(R.id.tvDescription)
        val checkBox = view.findViewById<AppCompatCheckBox>(R.id.accbCheckedCheckBox)
        val faultCheckBox = view.findViewById<AppCompatCheckBox>(R.id.accbFaultCheckbox)
        val dropDown = view.findViewById<AppCompatImageView>(R.id.acivDropDown)

        // The position is scaled down by a factor of 1000 for display. A null position shows the
        // text "null" because toString is called on the nullable result.
        positionId.text = (checklistElement.position?.div(1000)).toString()
        description.text = checklistElement.description.toString()
        // Null checked, fault and fault-removed flags all show as unchecked.
        checkBox.isChecked = checklistElement.checked ?: false
        faultCheckBox.isChecked = checklistElement.faultOccured ?: false
        // The fault box still shows the stored state for every element, but only elements whose
        // typeIsBefund() is true can change it.
        if (!checklistElement.typeIsBefund())
            faultCheckBox.isEnabled = false


        view.findViewById<TextView>(R.id.tvPositionsType).text = checklistElement.type
        val cbFaultRemoved = view.findViewById<AppCompatCheckBox>(R.id.cbFaultRemoved)
        cbFaultRemoved.isChecked = checklistElement.faultRemoved ?: false
        // The effect is shown with a percent sign, so a null effect reads "null %".
        view.findViewById<TextView>(R.id.tvEffect).text = "${checklistElement.effect} %"

        // dropdown is the detail section and dropDown is the arrow icon; the names differ only in
        // case.
        val dropdown = view.findViewById<ConstraintLayout>(R.id.dropDown)
        // Toggle the detail section and swap the arrow icon
        view.setOnClickListener {
            // Any state other than GONE, including INVISIBLE, is treated as shown, so that tap
            // hides the section.
            if (dropdown.visibility == View.GONE) {
                dropdown.visibility = View.VISIBLE
                dropDown.setImageDrawable(arrowUp)
            } else {
                dropdown.visibility = View.GONE
                dropDown.setImageDrawable(arrowDown)
            }
        }

        // The row is appended to the list and also returned, so the caller can reach its
        // checkboxes.
        llElements.addView(view)

        return view
    }
}
