/*
 * Serializable root of all steps, which check their conditions against the stack.
 */
package de.norlerex.dev.wfc.processconfig.model

import kotlinx.serialization.Serializable

@Serializable
sealed class  Step {
    abstract fun areAllConditionsTrue(stack: PcObjStack): Boolean
}
