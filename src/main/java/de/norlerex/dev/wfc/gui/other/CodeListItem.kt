/*
 * Builds one inflated list row for a Code, showing its name and code text with a checkbox, and
 * keeps code.selected in step with the checkbox while the listener is attached.
 */
package de.norlerex.dev.wfc.gui.other

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.model.Code
import de.norlerex.dev.wfc.services.AppService

class CodeListItem(
    private val code: Code,
    deactivateObisPlusFeatures: Boolean
) :
    CompoundButton.OnCheckedChangeListener {
    val view: View
    private val checkBox: CheckBox

    init {
        view = AppService.getInstance().context.inflate(R.layout.component_code_list_item)
        checkBox = view.findViewById(R.id.cb_select_code)
        view.findViewById<TextView>(R.id.tv_code_name).text = code.name
        view.findViewById<TextView>(R.id.tv_code_obis).text = code.code

        // When deactivateObisPlusFeatures is set, the checkbox ignores clicks and gets no
        // listener, so setSelected still changes the box but not code.selected.
        if (deactivateObisPlusFeatures) {
            checkBox.isClickable = false
        } else {
            checkBox.setOnCheckedChangeListener(this)
        }

        // A null selected counts as selected, so codes never set start checked.
        checkBox.isChecked = code.selected == null || code.selected == true
    }

    fun changeVisibility(setVisible: Boolean) {
        val visibility = if (setVisible) View.VISIBLE else View.GONE
        checkBox.visibility = visibility
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, selected: Boolean) {
        code.selected = selected
    }

    fun setSelected(selected: Boolean) {
        checkBox.isChecked = selected
    }
}
