/*
 * Property delegate for a top-level or local Boolean whose value can leave its initial value once
 * and never return to it.
 */
package de.norlerex.dev.wfc.gui.components.util

import kotlin.reflect.KProperty

class OneTimeBoolean(private val initial: Boolean) {

    private var currentState: Boolean = initial

    operator fun getValue(nothing: Nothing?, property: KProperty<*>) =
        currentState

    operator fun setValue(nothing: Nothing?, property: KProperty<*>,  newState: Boolean) {
        // Writes equal to the initial value are dropped, so the first change is final.
        if(newState == initial) return
        currentState = newState
    }

}
