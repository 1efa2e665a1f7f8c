/*
 * Base for asynchronous UI tasks that can be stopped: subclasses list progress lines, deliver data
 * and error messages through runAsync's callbacks, and halt through stop.
 */
package de.norlerex.dev.wfc.plugin.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

abstract class AsyncUIData<Type, NewData> {
    var running by mutableStateOf(false)
    abstract val uiHandlers: List<Line<Type>>
    abstract suspend fun runAsync(
        onNewData: (data: NewData) -> Unit,
        onError: (errorString: String?) -> Unit
    )

    abstract fun stop()
}
