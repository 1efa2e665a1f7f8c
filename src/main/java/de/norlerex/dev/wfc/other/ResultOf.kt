/*
 * Success carries a value; Failure carries a message and an optional throwable and fits any
 * ResultOf type.
 */
package de.norlerex.dev.wfc.other

sealed class ResultOf<out T> {
    data class Success<out T>(val value: T) : ResultOf<T>() {

        fun test(): T = throw NotImplementedError()
    }

    data class Failure(val message: String?, val throwable: Throwable? = null) : ResultOf<Nothing>()
}
