/*
 * Receives request results, and separate integer codes for errors or cancellation.
 */
package de.norlerex.dev.wfc.interfaces.callbacks

interface NewOptoCallback {
    fun onResult(requestId: Int, result: String, data: String, deviceNo: String = "")
    fun onError(code: Int)
    fun onCancel(code: Int)
}
