/*
 * Exposes only text setting on a wrapped TextView, by string or resource id.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.widget.TextView

class TextOnlyView<T : TextView>(private val view: T){
    fun setText(text: String) {
        view.text = text
    }
    fun setText(stringRes: Int) {
        view.setText(stringRes)
    }
}
