/*
 * Observable UI row that pairs a status with text: loading, error and success change the state,
 * the last two also replacing the text, and reset restores Pending and the initial text.
 */
package de.norlerex.dev.wfc.plugin.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.norlerex.dev.wfc.plugin.Line
import de.norlerex.dev.wfc.plugin.State

class Line<Type>(private val initText: String, val type: Type, state: State = State.Pending) {
    var state by mutableStateOf(state)
    var text by mutableStateOf(initText)

    fun loading() {
        state = State.Loading
    }

    fun error(message: String) {
        state = State.Error
        text = message
    }

    fun success(message: String) {
        state = State.Success
        text = message
    }

    fun reset() {
        state = State.Pending
        text = initText
    }

    /**
     * Renders the current state and text; both are Compose state, so any change recomposes this
     * view.
     */
    @Composable
    fun LineView() = Line(state = state, text)
}
