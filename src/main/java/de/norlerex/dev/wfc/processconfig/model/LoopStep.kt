/*
 * Describes a serializable loop step that carries a source, optional conditions and nested steps,
 * and builds a LoopStepManager to run those steps. setData or setDataForBackwards must be called
 * before stack or stepManager is read.
 */
package de.norlerex.dev.wfc.processconfig.model

import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.processconfig.manager.LoopStepManager
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("Loop")
data class LoopStep(
    val source: String,
    @Serializable(with = ConditionsSerializer::class) private val conditions: Condition? = null,
    @Serializable(with = ConditionsSerializer::class) private val conditionsList: Condition? = null,
    val steps: List<Step>,
) : SpecialStep() {

    /**
     * Not serialized, so it is unset after decoding until setData assigns it.
     */
    @Transient
    lateinit var stack: PcObjStack

    @Transient
    lateinit var stepManager: LoopStepManager

    fun setData(activity: ProcessConfigurationActivityV2, order: Order, stack: PcObjStack) {
        // An existing manager is only replaced when this loop is a sub step
        if (this::stepManager.isInitialized && !isSubStep(activity, this)) return
        this.stack = stack
        stepManager = LoopStepManager(steps, activity, order, stack, source, conditionsList)
    }

    fun setDataForBackwards(activity: ProcessConfigurationActivityV2, order: Order, stack: PcObjStack) {
        setData(activity, order, stack)
        // setData runs first, so stepManager is initialized here; backwards handling is switched
        // on only for sub steps.
        if (isSubStep(activity, this)) stepManager.setForBackwardsHandling()
    }

    /**
     * A missing conditions value yields true.
     */
    override fun areAllConditionsTrue(stack: PcObjStack): Boolean =
        conditions?.conditionsAreTrue(stack) ?: true
}
