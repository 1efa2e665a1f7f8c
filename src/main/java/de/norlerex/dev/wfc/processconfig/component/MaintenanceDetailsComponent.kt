/*
 * Shows maintenance details set up by MaintenanceDetailsDatabinding, which refreshData builds from
 * databindingMap, stack and the view holder. init calls refreshData once, and retrieveData always
 * returns true because there is nothing to read back.
 */
package de.norlerex.dev.wfc.processconfig.component

import androidx.appcompat.app.AlertDialog
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.gui.components.util.MaintenanceDetailsDatabinding
import de.norlerex.dev.wfc.gui.components.util.MaintenanceDetailsViewHolder
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class MaintenanceDetailsComponent(
        private val activityV2: ProcessConfigurationActivityV2,
        private val stack: PcObjStack,
        private val databindingMap: DatabindingMap
) : KotlinComponent<MaintenanceDetailsViewHolder, MaintenanceDetailsDatabinding>(
    MaintenanceDetailsViewHolder(activityV2)
) {

    override lateinit var databinding: MaintenanceDetailsDatabinding

    init {
        // ########## INITIALISATION ##########

        refreshData()
    }

    override fun refreshData() {
        // Errors are shown in an alert titled with the error string and logged, not rethrown.
        // After a later failure, the previous databinding stays in use.
        try {
            databinding = MaintenanceDetailsDatabinding(databindingMap, stack, viewHolder)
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
