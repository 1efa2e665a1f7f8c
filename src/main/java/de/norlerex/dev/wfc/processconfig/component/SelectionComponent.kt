/*
 * Shows one button per SimpleSelection plus a hint line, and reports the tapped choice through the
 * onSelected callback. All views are built once in init, so the list passed in is fixed for the
 * component's life. It holds no input data: refreshData does nothing and retrieveData never
 * blocks.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import de.norlerex.R
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class SelectionComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val selections: List<SimpleSelection>,
    private val onSelected: (SimpleSelection) -> Unit
) : IBaseComponent {
    private val rootLayout = View.inflate(
        activityV2,
        R.layout.selections_component,
        null
    ) as LinearLayoutCompat


    override val view: LinearLayoutCompat
        get() = rootLayout

    init {
        selections.forEach {
            // Each entry gets its own inflated layout; the click lambda captures that entry's
            // selection, so the callback receives the one that was tapped.
            val entry = View.inflate(activityV2, R.layout.selections_entry, null)
            entry.findViewById<AppCompatButton>(R.id.btn).apply {
                text = it.title
                setOnClickListener { _ ->
                    onSelected.invoke(it)
                }
            }
            rootLayout.addView(entry)
        }

        // Add Hint-Text here
        val hintText = TextView(activityV2)
        hintText.apply {
            gravity = Gravity.CENTER
            text = activityV2.getString(R.string.selection_step_hint)
            setTextColor(Color.WHITE)
            textSize = 12f
            setPadding(16, 16, 16, 16)
        }
        // Added after the loop, so the hint always sits below all the buttons.
        rootLayout.addView(hintText)
    }

    override fun refreshData() {
        // nothing to do
    }

    override fun retrieveData(): Boolean {
        return true
    }

    data class SimpleSelection(
        val index: Int,
        val title: String
    )
}
