/*
 * Serializable step that offers a list of labelled options and then runs the sub-steps of the
 * chosen one. Until an option is picked, getNextFormStep wraps a SelectionComponent in a
 * one-component FormStep and returns it. Picking an option stores its index and builds a
 * SelectionStepManager over that option's steps. Once an index is set, forward and back navigation
 * both go to that manager.
 */
package de.norlerex.dev.wfc.processconfig.model

import android.widget.Toast
import de.norlerex.dev.wfc.processconfig.component.SelectionComponent
import de.norlerex.dev.wfc.processconfig.manager.SelectionStepManager
import de.norlerex.dev.wfc.processconfig.manager.StepResult
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * selectedSelectionsIndex is not transient, so the chosen option is serialized with the step.
 */
@Serializable
@SerialName("Selection")
class SelectionStep(
    val title: String,
    @Serializable(with = ConditionsSerializer::class)
    val conditions: Condition? = null,
    val selections: List<Selection>,
    val blockNextStep: Boolean = true,
    var selectedSelectionsIndex: Int? = null
) : SpecialStep() {

    @Transient
    lateinit var stack: PcObjStack

    @Transient
    private var dataIsSet = false

    // Form showing the selection options while no option has been chosen yet
    private var selectionFormStep: FormStep? = null

    /**
     * Only the first call stores the stack; later calls are ignored, even with a different stack.
     */
    fun setData(stack: PcObjStack){
        if (dataIsSet) return
        this.stack = stack
        dataIsSet = true
    }

    /**
     * With no conditions, the step always applies.
     */
    override fun areAllConditionsTrue(stack: PcObjStack): Boolean {
        return conditions?.conditionsAreTrue(stack = stack) ?: true
    }

    @Transient
    private lateinit var stepManager: SelectionStepManager

    fun getNextFormStep(activity: ProcessConfigurationActivityV2, stack: PcObjStack): StepResult {
        // A chosen index means the callback has already built stepManager, so the selection form's
        // views are cleared and the form is dropped before the next sub-step is fetched.
        return selectedSelectionsIndex?.let {
            selectionFormStep?.clearAllViews()
            selectionFormStep = null
            stepManager.getNextFormStep(activity, stack, validateAndRetrieveData = false)
        } ?: run {
            // For example, picking option 1 builds a manager over selections[1].steps. If its
            // first result is a FormStep, those components replace the ones in the selection form
            // already on screen. Any non-Success result presses the next-step button instead.
            val onItemSelected: (SelectionComponent.SimpleSelection) -> Unit = { option ->
                selectedSelectionsIndex = option.index
                stepManager = SelectionStepManager(selections[option.index].steps, activity, stack.order, option.index)

                val result = stepManager.getNextFormStep(activity, stack, validateAndRetrieveData = false)
                when(result){
                    is StepResult.Success -> {
                        when (val value = result.value) {
                            is FormStep -> selectionFormStep?.changeComponents(value.getComponents())
                        }
                    }
                    else -> activity.triggerNextStepButton()
                }
            }

            // Each option's index equals its position in selections, so the callback can index
            // straight back into the list.
            val componentOptions = selections.mapIndexed { index, selection ->
                SelectionComponent.SimpleSelection(index = index, title = selection.label)
            }

            val selectionComponent = SelectionComponent(
                activityV2 = activity,
                selections = componentOptions,
                onSelected = onItemSelected
            )

            val component = Component(type = "selection")
            component.setSelectionComponent(selectionComponent)

            val formStep = FormStep(
                title = title,
                components = mutableListOf(component)
            ).also { it.setData(activity, stack) }

            // The first call only shows the selection form; a later call with no choice made
            // either blocks with a toast or, when not blocking, goes to the manager if there is one.
            if (selectionFormStep == null) {
                // Storing the form marks it as shown and gives the callback a form whose
                // components it can swap.
                selectionFormStep = formStep
                StepResult.Success(formStep)
            } else {
                if(blockNextStep) {
                    Toast.makeText(activity, "Bitte treffen Sie oben eine Auswahl.", Toast.LENGTH_LONG).show()
                    StepResult.DoNothing
                } else {
                    // Without a chosen option there is no sub-step manager, so no child step follows.
                    if (this::stepManager.isInitialized) {
                        stepManager.getNextFormStep(activity, stack, validateAndRetrieveData = false)
                    } else {
                        StepResult.NoNextChildStepFound
                    }
                }
            }
        }
    }

    /**
     * This is true only after a choice has built a manager that has at least one step.
     */
    fun hasSubSteps(): Boolean = if (this::stepManager.isInitialized){
        stepManager.steps.isNotEmpty()
    }else {
        false
    }

    fun getPreviousFormStep(activity: ProcessConfigurationActivityV2, stack: PcObjStack): StepResult {
        if(!hasSubSteps()) activity.triggerNextStepButton()
        // With no option chosen there is no child step to go back to.
        return selectedSelectionsIndex?.let { index ->
            stepManager.getPreviousFormStep(activity, stack)
        } ?: StepResult.NoNextChildStepFound
    }

    /**
     * A form-like step whose component list can be read and replaced, as the selection callback
     * does.
     */
    sealed class SelectionChanger : ViewStep() {
        internal abstract fun getComponents(): MutableList<Component>
        internal abstract fun changeComponents(newComponents: MutableList<Component>)
    }

}
