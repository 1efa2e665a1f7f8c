/*
 * Shows one text label whose content is resolved from the "data" binding against the object stack,
 * and hides the whole view when that text is blank. The layout is inflated once, and refreshData
 * runs straight from init, so a missing binding already fails while the component is being built.
 */
package de.norlerex.dev.wfc.gui.components

import android.view.View
import android.widget.TextView
import bayern.kickner.kotlin_extensions_android.makeVisible
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.makeGone
import de.norlerex.dev.wfc.kotlin.toStringOrDefault
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

/**
 * Text Component that displays text
 *
 * Print the text bound to databinding
 * data - text to print; the component is hidden when the text is blank
 *
 * */
class TextComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databinding: DatabindingMap
) : IBaseComponent {
    /**
     * Declared above init on purpose: Kotlin runs property initializers and init blocks in source
     * order, so refreshData needs rootView and the key already set.
     */
    private val rootView: View = View.inflate(activityV2, R.layout.component_text, null)
    private val DATABINDING_KEY_DATA = "data"

    init {
        refreshData()
    }

    override val view: View get() = rootView

    override fun refreshData() {
        val tvLabel: TextView = rootView.findViewById(R.id.tv_label)

        // This local only checks that the key exists and shadows the property; the value itself is
        // fetched through the stack below.
        val databinding = databinding.get(DATABINDING_KEY_DATA)
            ?: run{
                Bugfender.d(getTAG(stack), "Databinding nicht gefunden für $DATABINDING_KEY_DATA")
                throw ProcessConfigException("Databinding nicht gefunden für $DATABINDING_KEY_DATA")
            }

        val data = stack.getWithDatabindingMap<Any>(this.databinding, DATABINDING_KEY_DATA)

        val text = data.toStringOrDefault()

        // isBlank treats empty and whitespace-only text alike, so "  " hides the view while the
        // label still receives it.
        if (text.isBlank()) {
            rootView.makeGone()
        } else {
            rootView.makeVisible()
        }

        tvLabel.text = text
    }

    /**
     * Returns true unconditionally, as no input is read here.
     */
    override fun retrieveData(): Boolean {
        return true
    }

    override fun hideThisComponent(): Boolean {
        return false
    }
}
