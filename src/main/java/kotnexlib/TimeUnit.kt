/*
 * Converts counts of a time unit to milliseconds, computed as Long to avoid Int overflow.
 */
package kotnexlib

/** Units for [toMillisFrom], each with its length in milliseconds. */
enum class TimeUnit(val millis: Long) {
    Day(24L * 60L * 60L * 1000L)
}

/** This amount of [unit] in milliseconds, e.g. 14.toMillisFrom(TimeUnit.Day) is 14 days. */
fun Int.toMillisFrom(unit: TimeUnit): Long = this * unit.millis
