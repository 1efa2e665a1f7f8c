/*
 * Wraps a view so that callers can only attach a click listener.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.view.View

class ClickableView<out T: View>(private val view: T) {
    fun setOnClickListener(onClick: (View) -> Unit) {
        view.setOnClickListener { onClick(it) }
    }
}
