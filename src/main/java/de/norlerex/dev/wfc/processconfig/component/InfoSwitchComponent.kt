/*
 * Shows an info switch whose content is set up by InfoSwitchDatabinding. refreshData builds it
 * from databindingMap, stack and the view holder, and init calls refreshData once. The component
 * has nothing to read back, so retrieveData always returns true.
 */
package de.norlerex.dev.wfc.processconfig.component

import androidx.appcompat.app.AlertDialog
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.gui.components.util.InfoSwitchDatabinding
import de.norlerex.dev.wfc.gui.components.util.InfoSwitchViewHolder
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class InfoSwitchComponent(
        private val activityV2: ProcessConfigurationActivityV2,
        private val stack: PcObjStack,
        private val databindingMap: DatabindingMap
) : KotlinComponent<InfoSwitchViewHolder, InfoSwitchDatabinding>(InfoSwitchViewHolder(activityV2)) {

    override lateinit var databinding: InfoSwitchDatabinding

    init {
        // ########## INITIALISATION ##########

        refreshData()
    }

    override fun refreshData() {
        // Any failure is shown in an alert and logged instead of being thrown. If it happens
        // during init, databinding stays unassigned, and reading it throws
        // UninitializedPropertyAccessException.
        try {
            databinding = InfoSwitchDatabinding(databindingMap, stack, viewHolder)
        } catch (e: Exception) {
            AlertDialog.Builder(activityV2)
                .setTitle(R.string.error)
                .setMessage(e.message)
                .show()
            Bugfender.e(getTAG(this), e.message)
        }
    }

    override fun retrieveData(): Boolean { return true }
}
