/*
 * Binds the object-parameter view to the stack through an ObjectParameterDatabinding built at
 * construction and again on each refreshData. retrieveData copies each input's current text back
 * into its parameter and always reports success.
 */
package de.norlerex.dev.wfc.processconfig.component

import de.norlerex.dev.wfc.gui.components.util.ObjectParameterDatabinding
import de.norlerex.dev.wfc.gui.components.util.ObjectParameterView
import de.norlerex.dev.wfc.kotlin.getTextAsString
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

//region ObjectParameters
class ObjectParameterComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databindingMap: DatabindingMap
) : KotlinComponent<ObjectParameterView, ObjectParameterDatabinding>(ObjectParameterView(activityV2)) {
    override lateinit var databinding: ObjectParameterDatabinding

    init {
        refreshData()
    }

    override fun refreshData() {
        this.databinding = ObjectParameterDatabinding(viewHolder, databindingMap, stack)
    }

    override fun retrieveData(): Boolean {
        // Each pair couples a parameter object with its input view, so every listed parameter is
        // overwritten with whatever text its view holds now.
        for (item in databinding.objectParametersList) {
            item.first.value = item.second.getTextAsString()
        }

        return true
    }
}
//endregion
