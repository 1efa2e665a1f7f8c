/*
 * Callback with a success value and error details including the HTTP status.
 */
package de.norlerex.dev.wfc.interfaces.callbacks

interface ICallback<in T, in V> {

    fun onSuccess(value: T)

    fun onError(value: V, errorCode: String?, errorHttpCode: Int)
}
