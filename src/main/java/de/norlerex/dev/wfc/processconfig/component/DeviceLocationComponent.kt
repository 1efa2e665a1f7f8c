/*
 * Lets the user edit the location of a device and writes the edits back into the deviceLocation
 * held by the databinding. Construction calls refreshData, which builds the databinding from the
 * map, stack and view. A failure there is logged and rethrown, so the component is never built
 * without a databinding. retrieveData copies every dropdown selection and text field into the
 * location in one pass and always reports success.
 */
package de.norlerex.dev.wfc.processconfig.component

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.gui.components.util.DeviceLocationDatabinding
import de.norlerex.dev.wfc.gui.components.util.DeviceLocationView
import de.norlerex.dev.wfc.kotlin.getTextAsString
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class DeviceLocationComponent @Throws(ProcessConfigException::class) constructor(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databindingMap: DatabindingMap
) :
    KotlinComponent<DeviceLocationView, DeviceLocationDatabinding>(DeviceLocationView(activityV2)) {

    override lateinit var databinding: DeviceLocationDatabinding

    init {
        refreshData()
    }

    @Throws(ProcessConfigException::class)
    override fun refreshData() {
        try {
            databinding = DeviceLocationDatabinding(databindingMap, stack, viewHolder)
        } catch (e: Exception) {
            Bugfender.e(TAG, e.message)
            // Rethrowing lets the caller handle the failure instead of keeping a half-built
            // component.
            throw e
        }
    }

    override fun retrieveData(): Boolean {

        // Selections go through selectedItemOrNull, so a dropdown with nothing chosen stores that
        // property's value rather than a default.
        databinding.deviceLocation.serviceSecurity = viewHolder.serviceSecurity.selectedItemOrNull
        databinding.deviceLocation.building = viewHolder.building.selectedItemOrNull
        databinding.deviceLocation.floor = viewHolder.floor.selectedItemOrNull
        databinding.deviceLocation.orientation = viewHolder.orientation.selectedItemOrNull
        databinding.deviceLocation.position = viewHolder.position.etInput.getTextAsString()
        databinding.deviceLocation.description = viewHolder.description.etInput.getTextAsString()
        databinding.deviceLocation.meterFuseProtectionMaxValue =
            viewHolder.meterFuseProtectionMaxValue.selectedItemOrNull
        databinding.deviceLocation.meterFuseProtectionValue =
            viewHolder.meterFuseProtectionValue.selectedItemOrNull
        databinding.deviceLocation.type = viewHolder.type.selectedItemOrNull
        // The safe call skips this field when the location has no pointOfConsumption; the view
        // text is then dropped without error.
        databinding.deviceLocation.pointOfConsumption?.description =
            viewHolder.pointOfConsumptionDescription.etInput.getTextAsString()

        // No input is checked here, so retrieval never blocks the process.
        return true
    }
}
