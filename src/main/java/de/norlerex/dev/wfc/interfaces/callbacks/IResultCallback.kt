/*
 * Callback that takes one result type on success and another on error.
 */
package de.norlerex.dev.wfc.interfaces.callbacks

interface IResultCallback<in T, in V> {

    fun onSuccess(result: T)

    fun onError(result: V)
}
