package de.norlerex.dev.wfc.processconfig.manager

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.model.FormStep
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.model.Step
import de.norlerex.dev.wfc.processconfig.model.ViewStep
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import kotlin.properties.Delegates
import kotnexlib.onceOrNull

class RootStepManager(
    steps: List<Step>,
    activity: ProcessConfigurationActivityV2,
    order: Order
): StepManager(steps, activity, order) {

    /** Stack with all loops and objects to parse the step's key **/
    val stack = PcObjStack(order)

    /** The first step which was actually shown, stored during the execution **/
    var firstDisplayedStep: ViewStep? by Delegates.onceOrNull(false)

    /** The root manager's current step is the last one it returned to the activity, i.e. the one on screen **/
    val currentDisplayedViewStep: ViewStep
        get() = checkNotNull(currentStep) { "Es wurde noch kein ViewStep angezeigt" }

    /**
     * Only a FormStep gets the final button label; any other last step is just logged.
     */
    init{
        /** The last step finishes the process, so its next button is labelled accordingly **/
        steps.lastOrNull()?.let { lastStep ->
            (lastStep as? FormStep)?.also { it.nextButtonTitle = "Abschließen" }
                ?: Bugfender.w(getTAG(), "PC endet nicht auf einen FormStep!")
        }
    }
}
