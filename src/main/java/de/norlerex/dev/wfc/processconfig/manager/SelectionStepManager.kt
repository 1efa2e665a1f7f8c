/*
 * Runs the child steps of one chosen selection branch, whose index is kept in
 * selectedSelectionIndex. Going back past its first step is blocked, and moving forward never
 * validates or retrieves data.
 */
package de.norlerex.dev.wfc.processconfig.manager

import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.model.Step
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class SelectionStepManager(
    steps: List<Step>,
    activity: ProcessConfigurationActivityV2,
    order: Order,
    /** Index of the selected selection **/
    var selectedSelectionIndex: Int
): StepManager(steps, activity, order) {
    override fun getPreviousFormStep(
        activity: ProcessConfigurationActivityV2,
        stack: PcObjStack
    ): StepResult =
        if (currentIndex <= 0)
            /**
             * At index 0 or below, going back is refused instead of leaving the branch.
             */
            StepResult.BackwardsNotAllowed
        else
            super.getPreviousFormStep(activity, stack)

    override fun getNextFormStep(
        activity: ProcessConfigurationActivityV2,
        stack: PcObjStack,
        validateAndRetrieveData: Boolean
    ): StepResult {
        if (steps.isEmpty())
            return StepResult.NoNextChildStepFound
        // The caller's validateAndRetrieveData is ignored, and false is always passed on.
        return super.getNextFormStep(activity, stack, false)
    }
}
