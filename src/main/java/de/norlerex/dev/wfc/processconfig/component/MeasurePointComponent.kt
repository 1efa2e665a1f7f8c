/*
 * Binds the measure-point view to data from the process-configuration stack and writes the edited
 * values back. Construction calls refreshData, which builds a MeasurePointDatabinding; any
 * exception is shown in an error dialog and logged to Bugfender instead of being thrown.
 * retrieveData later copies the text fields and the picked date into the functional location's
 * measurePoint, so it depends on a binding that was built successfully.
 */
package de.norlerex.dev.wfc.processconfig.component

import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.gui.components.util.MeasurePointDatabinding
import de.norlerex.dev.wfc.gui.components.util.MeasurePointView
import de.norlerex.dev.wfc.kotlin.getTextAsString
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.showErrorDialogJ

//region MeasurePoint (Messstelle)
class MeasurePointComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databindingMap: DatabindingMap
) : KotlinComponent<MeasurePointView, MeasurePointDatabinding>(MeasurePointView(activityV2)) {
    override lateinit var databinding: MeasurePointDatabinding

    init {
        refreshData()
    }

    override fun refreshData() {
        try {
            // A new binding replaces the old one on each refresh; if construction throws, the
            // previous binding stays, or none exists on the first run.
            this.databinding = MeasurePointDatabinding(viewHolder, databindingMap, stack)
        } catch (ex: Exception) {
            showErrorDialogJ(
                activityV2,
                activityV2.getString(R.string.error),
                ex.message ?: ""
            )
            Bugfender.e(TAG, ex.message)
        }
    }

    override fun retrieveData(): Boolean {
        // If the binding was never built, nothing is written, and returning true keeps the step
        // from being blocked.
        if (!this::databinding.isInitialized) return true
        val details = databinding.functionalLocation?.measurePoint

        // If the functional location has no measurePoint, nothing is written; a missing view sets
        // its field to null rather than keeping the old value.
        details?.apply {
            value = databinding.measurPointValue?.getTextAsString()
            textValue = databinding.measurePointTextValue?.getTextAsString()
            unit = databinding.measurePointUnit?.getTextAsString()
            externalNo = databinding.measurePointExternalNo?.getTextAsString()
            date = databinding.dateTimePickerResult?.calendar
        }
        return true
    }
}
//endregion
