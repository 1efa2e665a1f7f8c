/*
 * Inflates the checklist root layout, exposes its element container, shows an error text, and
 * creates element views that share its context.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import de.norlerex.R

class DynamicChecklistView(
    private val context: Context
) {
    val rootView: View = View.inflate(context, R.layout.dynamic_checklist_root_component, null)

    val llElements: LinearLayoutCompat

    private val tvError: TextView

    init {
        llElements = rootView.findViewById(R.id.llElements)

        tvError = rootView.findViewById(R.id.tvError)
    }

    fun setError(msg: String?) {
        // A null message clears the error text.
        tvError.text = msg ?: ""
    }

    /**
     * The new element is not added to llElements here.
     */
    fun createNewElementView() = DynamicChecklistViewElement(context)
}
