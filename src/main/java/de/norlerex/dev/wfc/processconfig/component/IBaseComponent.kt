package de.norlerex.dev.wfc.processconfig.component

import android.view.View
import de.norlerex.dev.wfc.processconfig.ProcessConfigException

/**
 * Interface defines all functions that are REQUIRED for each component/UI-element.
 */
interface IBaseComponent {

    // ########## CONTAINER MEMBER ##########

    val view: View

    // ########## FUNCTIONS ##########

    /**
     * This function initializes all UI-elements.
     */
    @Throws(ProcessConfigException::class)
    fun refreshData()

    /**
     * This function retrieves all input from UI-elements.
     *
     * This function can be used to save the UI-element's state.
     *
     * @return True if the data could be retrieved.
     */
    fun retrieveData(): Boolean

    // ########## OPEN FUNCTIONS ##########

    /**
     * Call this function to hide this component in view but still retain functionality.
     *
     * @return True if this operation is supported by the component.
     */
    fun hideThisComponent(): Boolean { return false }

    /**
     * Validates the component's input; succeeds by default.
     */
    fun validate(): ValidationResult { return ValidationResult.Success }
}
