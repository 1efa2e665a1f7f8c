/*
 * Models success, warning or error; only Success exposes its value type through the supertype's
 * parameters.
 */
package kotnexlib

sealed class ResultOfTripple<out T, out V, out M> {
    data class Success<T>(val value:T): ResultOfTripple<T, Nothing, Nothing>()
    data class Warning<T>(val value: T): ResultOfTripple<Nothing, Nothing, Nothing>()
    data class Error<T>(val value: T): ResultOfTripple<Nothing, Nothing, Nothing>()
}
