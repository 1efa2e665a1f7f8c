/*
 * Base for a UI task that runs once over a connection, shows its progress as lines and reports a
 * single Result.
 */
package de.norlerex.dev.wfc.plugin.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

abstract class UIData<Connection, R, Type> {
    var running by mutableStateOf(false)
    abstract val uiHandlers: List<Line<Type>>

    /**
     * Returns every line to Pending and clears running, so another run can start.
     */
    fun reset() {
        uiHandlers.forEach {
            it.reset()
        }
        running = false
    }

    /**
     * Reports the outcome once through onResult; a failure carries its message.
     */
    abstract suspend fun run(connection: Connection, onResult: (result: Result<R, String>) -> Unit)
}
