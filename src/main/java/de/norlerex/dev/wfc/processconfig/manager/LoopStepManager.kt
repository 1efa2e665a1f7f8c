/*
 * Runs a block of child steps once for each element of a list read from the object stack,
 * optionally filtered by a condition. The list is fixed in init. currentLoopedIndex tracks which
 * element is on top of the stack: -1 means none has been pushed yet, and listToLoop.size means
 * past the end. Navigation pushes an element on entry, swaps in the next element with
 * replaceLatest, and pops it once all elements are exhausted.
 */
package de.norlerex.dev.wfc.processconfig.manager

import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.model.Condition
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.model.Step
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import kotlin.properties.Delegates

class LoopStepManager(
        steps: List<Step>,
        activity: ProcessConfigurationActivityV2,
        order: Order,
        stack: PcObjStack,
        source: String,
        conditionsList: Condition?
): StepManager(steps, activity, order){
    /**
     * When empty, both navigation methods return NoNextChildStepFound without touching the stack.
     */
    val listToLoop: List<Any>

    // region currentLoopedIndex: Int
    var currentLoopedIndex: Int by Delegates.vetoable(initialValue = -1, onChange = { _, _, new ->
        new <= listToLoop.size && new >= -1
    })
    /**
     * The vetoable delegate silently rejects writes outside -1..listToLoop.size, so the index can
     * rest one step past either end, where getOrNull then yields null.
     */
    internal set
    // endregion

    /**
     * @param source: source of object $.cohorts[*]
     */
    init {
        var objects = stack.getLastElementAsListOrEmpty(source)

        if (objects.isEmpty()) {
            println("Debug-${this.getTAG()} --> Gesuchtes Objekt ist null oder eine Leere Liste.")
        } else {
            
            // Without a condition the list is taken unfiltered; with one, an object is kept only
            // if its conditions hold against the current stack.
            conditionsList?.also {
                objects = objects.filter { any ->
                    it.conditionsAreTrue(stack, any)
                }
            }
        }

        listToLoop = objects
        if (listToLoop.isEmpty()) println("Debug-${this.getTAG()} --> Die zu loopende Liste ist leer. Wird also übersprungen.")
    }

    /**
     * Both indices are placed one past their ends, so getPreviousFormStep takes its push branch
     * and starts at the last element.
     */
    fun setForBackwardsHandling(){
        currentIndex = steps.size
        currentLoopedIndex = listToLoop.size
    }

    private fun isNoObjectSetOnStack(): Boolean {
        return currentLoopedIndex == -1
    }

    override fun isFirstStep(): Boolean{
        // Only the first step of the first looped element (index 0, or -1 before any push) counts
        // as the first step.
        return super.isFirstStep() && currentLoopedIndex <= 0
    }

    override fun getNextFormStep(activity: ProcessConfigurationActivityV2, stack: PcObjStack, validateAndRetrieveData: Boolean): StepResult {
        // when the child steps are exhausted, continue with the next looped element
        if (listToLoop.isEmpty()) return StepResult.NoNextChildStepFound

        // With two elements, the first call moves the index from -1 to 0 and pushes element 0.
        // Later calls skip this branch because the index is no longer -1.
        if (isNoObjectSetOnStack()){ // on first on iteration is called!
            currentLoopedIndex++
            stack.pushNewEntry(listToLoop[currentLoopedIndex])
        }

        var result = super.getNextFormStep(activity, stack, validateAndRetrieveData)

        if (result is StepResult.Success) return result

        // The current element's child steps are exhausted. With two elements, 0 becomes 1 and
        // getOrNull returns element 1; from 1 the index becomes 2 and the result is null.
        currentLoopedIndex++

        val next = listToLoop.getOrNull(currentLoopedIndex)

        // Past the end, the entry pushed on entry is popped so the parent sees the stack as it was
        // before the loop.
        if (next == null) {
            // all not successful
            stack.removeLatestElement()
            result = StepResult.NoNextChildStepFound
        } else {
            resetIndexCounter(true)
            stack.replaceLatest(next) // reparsing new context!
            // The recursion restarts the child steps for the new element and does not push again,
            // since the index is no longer -1.
            result = getNextFormStep(activity, stack, validateAndRetrieveData)
        }

        return result
    }

    override fun getPreviousFormStep(activity: ProcessConfigurationActivityV2, stack: PcObjStack): StepResult {
        if (listToLoop.isEmpty()) return StepResult.NoNextChildStepFound

        // Entered after setForBackwardsHandling, this moves the index to the last element and
        // pushes it.
        if (currentLoopedIndex == listToLoop.size){ // on first on iteration is called!
            currentLoopedIndex--
            stack.pushNewEntry(listToLoop[currentLoopedIndex])
        }

        var result = super.getPreviousFormStep(activity, stack)

        if (result is StepResult.Success) return result

        // From 0 this reaches -1, which the delegate allows, and getOrNull(-1) returns null.
        currentLoopedIndex--

        val next = listToLoop.getOrNull(currentLoopedIndex)

        if (next == null) {
            // all not successful
            stack.removeLatestElement()
            result = StepResult.NoNextChildStepFound
        } else {
            resetIndexCounter(false)
            stack.replaceLatest(next) // reparsing new context!
            result = getPreviousFormStep(activity, stack)
        }

        return result
    }
}
