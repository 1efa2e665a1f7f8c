/*
 * Models success without a payload, or failure carrying one covariant value.
 */
package kotnexlib

sealed class ResultOfEmpty<out T> {
    data object Success : ResultOfEmpty<Nothing>()
    data class Failure<out T>(val value: T) : ResultOfEmpty<T>()
}
