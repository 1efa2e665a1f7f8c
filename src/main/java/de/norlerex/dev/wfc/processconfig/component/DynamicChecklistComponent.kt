/*
 * Shows a dynamic checklist and keeps its databinding, which pairs each checklist element with the
 * row view that shows it. The init block calls refreshData, which rebuilds the databinding from
 * databindingMap, stack and the view holder. validate and retrieveData then walk its
 * elementsViewMap and read each row's checkbox states, so refreshData must run before either of
 * them.
 */
package de.norlerex.dev.wfc.processconfig.component

import androidx.appcompat.widget.AppCompatCheckBox
import de.norlerex.R
import de.norlerex.dev.wfc.gui.components.util.DynamicChecklistDatabindingV2
import de.norlerex.dev.wfc.gui.components.util.DynamicChecklistViewV2
import de.norlerex.dev.wfc.gui.components.util.OneTimeBoolean
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class DynamicChecklistComponent(
        private val activityV2: ProcessConfigurationActivityV2,
        private val stack: PcObjStack,
        private val databindingMap: DatabindingMap
) : KotlinComponent<DynamicChecklistViewV2, DynamicChecklistDatabindingV2>(DynamicChecklistViewV2(activityV2)) {

    /**
     * Assigned in refreshData, which init calls; each refresh replaces the previous instance.
     */
    override lateinit var databinding: DynamicChecklistDatabindingV2

    init {
        // ########## INITIALISATION ##########

        refreshData()
    }

    @Throws(ProcessConfigException::class)
    override fun refreshData() {
        databinding = DynamicChecklistDatabindingV2(databindingMap, stack, viewHolder)
    }

    override fun validate(): ValidationResult {
        // Starts valid; the valid && guard below sets it false at most once, on the first required
        // element whose checkbox is unchecked.
        var valid by OneTimeBoolean(true)

        // check all checkboxes that are "required = true"
        databinding.elementsViewMap.forEach {
            val required = it.key.required
            val checkbox = it.value.findViewById<AppCompatCheckBox>(R.id.accbCheckedCheckBox)

            if (valid && required == true && !checkbox.isChecked) {
                valid = false
            }
        }

        if (!valid) {
            viewHolder.setError("Bitte prüfen Sie die Checklisten.")
        }

        return valid.toValidationResult()
    }

    override fun retrieveData(): Boolean {
        // Copies three checkbox states from each row into its element: checked, fault occurred and
        // fault removed. Nothing is checked here, so the method always returns true.
        databinding.elementsViewMap.forEach {
            it.key.checked = it.value.findViewById<AppCompatCheckBox>(R.id.accbCheckedCheckBox)
                .isChecked
            it.key.faultOccured =
                it.value.findViewById<AppCompatCheckBox>(R.id.accbFaultCheckbox).isChecked
            it.key.faultRemoved =
                it.value.findViewById<AppCompatCheckBox>(R.id.cbFaultRemoved).isChecked
        }

        return true
    }
}
