/*
 * Pairs a result of any type with a Long millisecond time; T is covariant, so subtypes widen.
 */
package de.norlerex.dev.wfc.kotlin

data class ResultTimeMeasure<out T>(
    val result: T,
    val timeMillis: Long
)
