package de.norlerex.dev.wfc.gui.components.util

import com.google.android.material.checkbox.MaterialCheckBox

/**
 * Keeps two boxes mutually exclusive, read as true, false or unset.
 */
data class MaterialCheckGroup(val _true: MaterialCheckBox, val _false: MaterialCheckBox)  {

    init {

        // Checking one box unchecks the other
        _true.setOnCheckedChangeListener { _, bool ->
            if(bool)
                _false.isChecked = false
        }

        _false.setOnCheckedChangeListener { _, bool ->
            if(bool)
                _true.isChecked = false
        }

    }

    /**
     * A null state leaves both boxes unchecked, so it is read back as unset.
     */
    fun setSelectionState(state: Boolean?) {
        // The listeners also clear the other box when one is checked.
        _true.isChecked = false
        _false.isChecked = false
        if(state == true) {
            _true.isChecked = true
        } else if(state == false) {
            _false.isChecked = true
        }
    }

    /**
     * Returns null only when neither box is checked.
     */
    fun getSelectionState(): Boolean?
        = if(_true.isChecked) {
            true
        } else if(_false.isChecked) {
            false
        } else {null}

}
