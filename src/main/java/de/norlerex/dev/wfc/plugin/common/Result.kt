package de.norlerex.dev.wfc.plugin.common

/**
 * Each case fixes the other type to Nothing, so with covariance Success fits any Result<T, V> and
 * Failure likewise.
 */
sealed class Result<out T, out V> {
    data class Success<out E>(val value: E) : Result<E, Nothing>()

    data class Failure<out Q>(val value: Q) : Result<Nothing, Q>()
}
