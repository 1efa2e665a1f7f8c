/*
 * Shows a headline whose text comes from the databindingMap entry under the key data. It takes no
 * input, so validation and retrieval always succeed.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.view.View
import android.widget.TextView
import de.norlerex.R
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class Headline(private val activityV2: ProcessConfigurationActivityV2, private val stack: PcObjStack, private val databindingMap: DatabindingMap) : IBaseComponent {

    // ########## VARIABLES ##########

    @Suppress("PropertyName") private val DATABINDING_KEY_DATA = "data"

    override val view: View

    // ########## INITIALISATION ##########

    init {
        // Inflated without a parent here; refreshData then fills in the text.
        view = View.inflate(activityV2, R.layout.component_headline, null)

        refreshData()
    }

    override fun hideThisComponent(): Boolean { return super.hideThisComponent() }

    override fun validate(): ValidationResult { return super.validate() }

    override fun refreshData() {
        val tvH2 = view.findViewById<TextView>(R.id.tvHeadline)
        // A missing data entry throws IllegalArgumentException, and since init calls this method,
        // the exception escapes from the constructor.
        tvH2.text = databindingMap[DATABINDING_KEY_DATA]
            ?: throw IllegalArgumentException("Headline-Text muss angegeben sein.")
    }

    override fun retrieveData(): Boolean { return true }
}
