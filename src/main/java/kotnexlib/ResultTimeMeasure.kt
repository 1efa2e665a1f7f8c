/*
 * Pairs a result of any type with a Long millisecond time.
 */
package kotnexlib

data class ResultTimeMeasure<T>(val result: T, val timeMillis: Long)
