package de.norlerex.dev.wfc.plugin.common

/**
 * Both cases erase their type to Nothing, so the payload type comes from each case's own
 * parameter.
 */
sealed class Result<out T, out V> {
    data class Success<E>(val value: E) : Result<Nothing, Nothing>()

    data class Failure<Q>(val value: Q) : Result<Nothing, Nothing>()
}
