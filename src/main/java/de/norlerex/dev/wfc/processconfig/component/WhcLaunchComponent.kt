/*
 * Builds the view for the external-app launch component and binds it through
 * WhcLaunchComponentDatabinding, which reads its keys from databindingMap and objects on the
 * stack. Binding runs once from init and again on each refreshData call, and each run replaces the
 * previous databinding instance.
 */
package de.norlerex.dev.wfc.processconfig.component

import androidx.appcompat.app.AlertDialog

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class WhcLaunchComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databindingMap: DatabindingMap,
) : KotlinComponent<WhcLaunchComponentView, WhcLaunchComponentDatabinding>(
    WhcLaunchComponentView(activityV2)
) {
    override lateinit var databinding: WhcLaunchComponentDatabinding

    init {
        // Binding here means a wrong databinding already shows its error dialog when the component
        // is constructed.
        refreshData()
    }

    override fun refreshData() {
        try {
            databinding = WhcLaunchComponentDatabinding(activityV2, view, databindingMap, stack)
        } catch (e: Exception) {
            AlertDialog.Builder(activityV2)
                .setTitle(R.string.error)
                .setMessage(e.message)
                .show()
            Bugfender.e(getTAG(this),e.message)
        }
    }

    override fun retrieveData(): Boolean {
        return true // Läd keinen Wert
    }
}
