/*
 * Walks a nestable list of process steps forward and backward and returns the next or previous
 * form to show. A cursor (currentIndex) moves through the steps and skips any step whose
 * conditions are false. Loop steps hand control to their own nested StepManager, and selection
 * steps to their own navigation. When a nested list runs out, the parent advances its own cursor.
 * The form last returned as Success is kept in currentStep, so the next move can validate it and
 * take its data first.
 */
package de.norlerex.dev.wfc.processconfig.manager

import com.bugfender.sdk.Bugfender

import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.model.FinishFormStepResults
import de.norlerex.dev.wfc.processconfig.model.FormStep
import de.norlerex.dev.wfc.processconfig.model.LoopStep
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.model.SelectionStep
import de.norlerex.dev.wfc.processconfig.model.Step
import de.norlerex.dev.wfc.processconfig.model.ViewStep
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

import kotlin.NoWhenBranchMatchedException
import kotlin.properties.Delegates

// schachtelbar
abstract class StepManager(
    internal val steps: List<Step>,
    val activity: ProcessConfigurationActivityV2,
    val order: Order,
) {
    /**
     * The view step last returned as Success; validateAndRetrieveData checks it before the cursor
     * moves, and a non-form or null value passes unchecked.
     */
    protected var currentStep: ViewStep? = null

    // Nur Werte von -1 bis steps.size werden übernommen
    var currentIndex: Int by Delegates.vetoable(-1) { property, oldValue, newValue ->
        newValue <= steps.size && newValue >= -1
    }
        internal set

    /**
     * Puts the cursor on a sentinel so the next step call lands on an end: -1 is pre-incremented
     * by getNextStep to index 0, and steps.size is pre-decremented by getPreviousStep to the last
     * index. With 3 steps the accepted range is -1..3, and the vetoable delegate ignores 4.
     */
    internal fun resetIndexCounter(forward: Boolean) {
        if (forward) {
            currentIndex = -1
        } else {
            currentIndex = steps.size
        }
    }

    open fun isFirstStep(): Boolean {
        // A leading loop step whose bound list is missing or empty yields no forms, so index 1
        // behind it still counts as first; the variable name is the text after the first dot of
        // source, e.g. "a.b" gives "b".
        if (currentIndex == 1 && steps.getOrNull(0) is LoopStep) {
            (steps.first() as LoopStep).let {
                val variableName = it.source.substringAfter(".")
                val datenbindung = getWithDatabinding(it.stack.order, variableName) as? List<*>
                if (datenbindung == null || datenbindung.isEmpty()) {
                    return true
                }
            }
        }

        // At index 0 the first step decides: a form is first, a loop asks its nested manager, and
        // a selection is first only while nothing is selected.
        if (currentIndex != 0) return false

        return when (val step = steps.first()) {
            is FormStep -> true
            is LoopStep -> step.stepManager.isFirstStep()
            is SelectionStep -> step.selectedSelectionsIndex == null
        }
    }

    /**
     * Validation is lazy, so with retrieveOnly true validateComponents is never called; a null
     * validation result counts as passing, and a false from retrieveData gives
     * RetrievingDataFailed.
     */
    private fun validateAndRetrieveData(retrieveOnly: Boolean = false): FinishFormStepResults {
        return when (val currentStep = currentStep) {
            is FormStep -> {
                val validation = lazy { currentStep.validateComponents() }

                if (!retrieveOnly && (validation.value?.isSuccessful == false)) {
                    FinishFormStepResults.ValidationFailed(
                        validation.value ?: throw IllegalArgumentException("Validation Check ist null?")
                    )
                } else if (!currentStep.retrieveData()) {
                    FinishFormStepResults.RetrievingDataFailed
                } else {
                    FinishFormStepResults.Success
                }
            }

            else -> FinishFormStepResults.Success
        }
    }

    /**
     * Nested managers are called with validateAndRetrieveData false, so the shown form is checked
     * only once.
     */
    open fun getNextFormStep(
        activity: ProcessConfigurationActivityV2,
        stack: PcObjStack,
        validateAndRetrieveData: Boolean,
    ): StepResult {
        // Wenn der Index invalide ist, ist es ein Neuer Schritt, welcher noch nicht das notwendige Prüfen gestartet hatte
        return if (currentIndex == -1) {
            // At -1 nothing from this list is shown yet; if the walk runs out inside a nested
            // list, one more call advances this list past that nested list.
            var result = getNextStep(activity, stack)
            if (result is StepResult.NoNextChildStepFound || result is StepResult.NoNextStepFound) {
                result = getNextStep(activity, stack)
            }
            if (result is StepResult.Success) {
                currentStep = result.value
            }
            result
        } else {
            // A failed check ends the move, and the cursor stays on the shown form.
            if (validateAndRetrieveData) {
                val result = validateAndRetrieveData()
                if (result != FinishFormStepResults.Success) {
                    return when (result) {
                        is FinishFormStepResults.ValidationFailed -> StepResult.ValidationError(result.validationResult)
                        FinishFormStepResults.RetrievingDataFailed -> StepResult.RetrieveDataError
                        FinishFormStepResults.Success -> throw IllegalArgumentException()
                    }
                }
            }

            // The cursor points at the step that holds the shown form; loops and selections look
            // for their next form first, and a plain form makes this list advance.
            var step = steps.getOrNull(currentIndex)

            var result: StepResult
            if (step is LoopStep) {
                result = step.stepManager.getNextFormStep(activity, stack, false)
            } else if (step is SelectionStep) {
                result = step.getNextFormStep(activity, stack)
            } else if (step is FormStep) {
                result = getNextStep(activity, stack)
            } else if (step == null) {
                // A null step means the cursor is past the end, so the state is logged and the
                // walk is aborted.
                Bugfender.e(
                    getTAG(this),
                    """
                        StepManager-name: ${this::class.java.simpleName}
                        Step-names: ${steps.joinToString { it::class.java.simpleName }}
                        Stack: ${stack.stack.joinToString { it::class.java.simpleName }}
                        ValidateAndRetrieve: $validateAndRetrieveData
                        currentIndex: $currentIndex
                        step-size: ${steps.size}
                        root-step-index: ${activity.rootStepManger.currentIndex}
                    """.trimIndent()
                )
                throw ProcessConfigException("Fehler bei der Verarbeitung (OutOfBound) -> Logging")
            } else {
                throw NoWhenBranchMatchedException()
            }

            // A nested list that ran out hands control back, and this list advances past it once.
            if (result is StepResult.NoNextChildStepFound || result is StepResult.NoNextStepFound) {
                result = getNextStep(activity, stack)
            }
            if (result is StepResult.Success) {
                currentStep = result.value
            }
            result
        }
    }

    /**
     * Advances the cursor and recurses until a step with all conditions true yields a form, and
     * each step gets its data before its conditions are checked. Running past the end gives
     * NoNextStepFound for a RootStepManager and NoNextChildStepFound for a nested manager, so the
     * parent keeps walking.
     */
    internal fun getNextStep(activity: ProcessConfigurationActivityV2, stack: PcObjStack): StepResult {
        val currentStep = steps.getOrNull(++this.currentIndex)
        if (currentStep == null) {
            return if (this is RootStepManager) StepResult.NoNextStepFound else StepResult.NoNextChildStepFound
        }

        return when (currentStep) {
            is LoopStep -> {
                currentStep.setData(activity, order, stack)

                if (currentStep.areAllConditionsTrue(stack)) {
                    currentStep.stepManager.getNextFormStep(activity, stack, false)
                } else {
                    getNextStep(activity, stack)
                }
            }

            is SelectionStep -> {
                currentStep.setData(stack)

                if (currentStep.areAllConditionsTrue(stack)) {
                    currentStep.getNextFormStep(activity, stack)
                } else {
                    getNextStep(activity, stack)
                }
            }

            is FormStep -> {
                currentStep.setData(activity, stack)

                if (currentStep.areAllConditionsTrue(stack)) {
                    StepResult.Success(currentStep)
                } else {
                    getNextStep(activity, stack)
                }
            }
        }
    }

    /**
     * At steps.size the list is entered from behind. Otherwise the shown form's data is taken
     * without validation, so moving back can fail only on retrieval.
     */
    open fun getPreviousFormStep(activity: ProcessConfigurationActivityV2, stack: PcObjStack): StepResult {
        return if (currentIndex == steps.size) {
            var result = getPreviousStep(activity, stack)
            if (result is StepResult.NoNextChildStepFound || result is StepResult.NoNextStepFound) {
                result = getPreviousStep(activity, stack)
            }
            if (result is StepResult.Success) {
                currentStep = result.value
            }
            result
        } else {
            val finishResult = validateAndRetrieveData(true)
            if (finishResult != FinishFormStepResults.Success) {
                return when (finishResult) {
                    is FinishFormStepResults.ValidationFailed -> StepResult.ValidationError(finishResult.validationResult)
                    FinishFormStepResults.RetrievingDataFailed -> StepResult.RetrieveDataError
                    FinishFormStepResults.Success -> throw IllegalArgumentException()
                }
            }

            // Loops and selections step back within themselves first; a plain form makes this list
            // step back.
            var result = when (val currentStep = steps[currentIndex]) {
                is LoopStep -> currentStep.stepManager.getPreviousFormStep(activity, stack)
                is SelectionStep -> currentStep.getPreviousFormStep(activity, stack)
                is FormStep -> getPreviousStep(activity, stack)
            }

            if (result is StepResult.NoNextChildStepFound || result is StepResult.NoNextStepFound) {
                result = getPreviousStep(activity, stack)
            }
            if (result is StepResult.Success) {
                currentStep = result.value
            }

            result
        }
    }

    /**
     * Mirrors getNextStep in the other direction. Only loop steps get data again here; selections
     * and forms are checked with the data they already hold. Stepping back from index 0 reaches
     * -1, which gives the same end signals.
     */
    private fun getPreviousStep(activity: ProcessConfigurationActivityV2, stack: PcObjStack): StepResult {
        val currentStep = steps.getOrNull(--this.currentIndex)

        if (currentStep == null) {
            return if (this is RootStepManager) StepResult.NoNextStepFound else StepResult.NoNextChildStepFound
        }

        return when (currentStep) {
            is LoopStep -> {
                currentStep.setDataForBackwards(activity, order, stack)

                if (currentStep.areAllConditionsTrue(stack)) {
                    currentStep.stepManager.getPreviousFormStep(activity, stack)
                } else {
                    getPreviousStep(activity, stack)
                }
            }

            is SelectionStep -> {
                if (currentStep.areAllConditionsTrue(stack)) {
                    currentStep.getPreviousFormStep(activity, stack)
                } else {
                    getPreviousStep(activity, stack)
                }
            }

            is FormStep -> {
                if (currentStep.areAllConditionsTrue(stack)) {
                    StepResult.Success(currentStep)
                } else {
                    getPreviousStep(activity, stack)
                }
            }
        }
    }
}
