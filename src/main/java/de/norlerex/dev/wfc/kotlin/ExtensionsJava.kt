/*
 * Small extension helpers for formatting and parsing dates in the default locale and time zone,
 * converting decimal hours, checking strings for null or blank, calling methods by reflection,
 * casting and changing number signs. Most are independent. The day and time helpers share the
 * private Long.getCalendar, which turns epoch milliseconds into a Calendar in the default zone.
 */
package de.norlerex.dev.wfc.kotlin

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.getTAG
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Calendar.setTimeMillis(value: Long): Calendar = this.apply {
    this.timeInMillis = value
}

// Date

fun Date.format(pattern: String = "dd.MM.yyyy"): String {
    return SimpleDateFormat(pattern, Locale.getDefault()).format(this)
}

fun String.toDate(pattern: String = "dd.MM.yyyy"): Date? {
    val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
    return try {
        // Any parse failure yields null instead of an exception. The formatter is built on each
        // call, so no instance is shared between threads.
        simpleDateFormat.parse(this)
    } catch (e: Exception) { null }
}

/**
 * Splits the text form at the dot to get the whole hours and multiplies them by 60. It then adds
 * the remaining fraction times 60, truncated toward zero: 1.5f gives 60 + 30 = 90, and -1.5f gives
 * -60 - 30 = -90.
 */
fun Float.timeToMinutes(): Long {
    val dezimal = this.minus(this.toString().split(".")[0].toIntOrNull() ?: 0)
    val stunde = (this.toString().split(".")[0].toIntOrNull() ?: 0).times(60).toLong()
    val minute = dezimal.times(60).toLong()
    return stunde.plus(minute)
}

fun Calendar.format(pattern: String = "dd.MM.yyyy"): String {
    return SimpleDateFormat(pattern, Locale.getDefault()).format(this.time)
}

fun SimpleDateFormat.formatOrNull(d: Date): String? {
    return try {
        this.format(d)
    } catch (ex: Exception) {
        Bugfender.e(this.getTAG(), "SimpleDateFormat#formatOrNull - Extension, ex=$ex")
        null
    }
}

// String Extensions

inline fun String?.ifNullOrBlank(action: () -> Unit) { if (this.isNullOrBlank()) action() }

inline fun String?.ifNotNullOrBlank(action: (String) -> Unit) { if (!this.isNullOrBlank()) action(this) }

fun String?.isNotNullOrBlank(): Boolean = this.isNullOrBlank().not()

fun String?.print() = println(this)

fun String.withNewLine(): String = this + "\n"

/**
 * Returns the given default when the receiver is empty or only whitespace, otherwise the receiver
 * itself.
 */
fun String.isNullOrBlank(default: String): String = if(this.isBlank()) default else this

// Object Extensions

fun <D> Any.callMethodByName(methodName: String, vararg args: Any): D? {
    // Without arguments, getMethod finds the public method by name and throws if it is missing.
    // With arguments, the first public method matching both name and parameter count is used,
    // ignoring parameter types, and first throws if none matches.
    val method = if (args.isEmpty()) this.javaClass.getMethod(methodName)
        else this.javaClass.methods.first { it.name == methodName && it.parameterCount == args.size }
    var any: Any? = null
    if(args.isEmpty()) {
        any = method.invoke(this)
    } else {
        any = method.invoke(this, *args)
    }
    // Unchecked cast: a wrong D is not caught here but where the caller uses the value. A method
    // that returns nothing yields null.
    return any as D
}

// Boolean Extension

inline fun Boolean.ifTrue(doThis: () -> Unit): Boolean { if (this) doThis(); return this }

inline fun Boolean.ifFalse(doThis: () -> Unit): Boolean { if (!this) doThis(); return this }

// String Extension

fun String.containsIgnoreCase(s: Any): Boolean = this.lowercase(Locale.GERMANY).contains(s.toString().lowercase(Locale.GERMANY))

fun Long.getHoursAndMinutes(): String {
    val cal = this.getCalendar()
    return "${cal.get(Calendar.HOUR_OF_DAY)}:${String.format("%02d", cal.get(Calendar.MINUTE))}"
}

fun Long.isSameDateAsDaysAgo(previous: Long = System.currentTimeMillis(), daysAgo: Int = 0): Boolean {
    val calThis = this.getCalendar()
    // shift by calendar days so the comparison also works across year boundaries
    val calPrevious = previous.getCalendar().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
    // With daysAgo = 1 this tells whether the receiver falls on the day before previous, with both
    // read in the default time zone.
    return calThis.get(Calendar.DAY_OF_YEAR) == calPrevious.get(Calendar.DAY_OF_YEAR)
            && calThis.get(Calendar.YEAR) == calPrevious.get(Calendar.YEAR)
}

private fun Long.getCalendar(): Calendar = Calendar.getInstance().apply { this.time = Date(this@getCalendar) }

inline fun <T> measureTimeMillisAndReturn(block: () -> T): ResultTimeMeasure<T> {
    val start = System.currentTimeMillis()
    val result = block()
    return ResultTimeMeasure(result, System.currentTimeMillis() - start)
}

inline fun <reified C, R> Any.letCast(block: (C) -> R): R = block(this as C)

inline fun <reified C> Any.cast(): C = this as C

inline fun <reified C> Any.safeCast(): C? = this as? C

// Any Extension

fun Any?.toStringOrDefault(default: String = ""): String = this?.toString()?: default

/**
 * The flag is true only for the final element. An empty iterable never calls action.
 */
inline fun <T> Iterable<T>.forEachDoLast(action: (T, Boolean) -> Unit) {
    val count = count()
    forEachIndexed { index, t -> action(t, index == count - 1) }
}

fun LocalDate.getAsDate(): Date = Date.from(this.atStartOfDay(ZoneId.systemDefault()).toInstant())

fun LocalTime.getAsDate(): Date = Date.from(this.atDate(LocalDate.now()).atZone(ZoneId.systemDefault()).toInstant())

fun LocalDateTime.getAsDate(): Date = Date.from(this.atZone(ZoneId.systemDefault()).toInstant())

fun Date.toLocalDateTime(): LocalDateTime = this.toInstant().atZone(
    ZoneId.systemDefault()).toLocalDateTime()

inline fun <T : Any> T?.default(value: T): T = if(this != null) this else value

/**
 * Calls closure only if at least one element is non-null, passing just the non-null ones: [a,
 * null, b] gives [a, b].
 */
inline fun <T : Any> ifLet(elements: Array<T?>, closure: (List<T>) -> Unit) = elements.filterNotNull().run { if (size > 0) closure(this) }

inline fun <T : Any> T?.isNotNull(): Boolean = this != null

inline fun <T : Any> T?.isNull(): Boolean = this == null

/**
 * Zero and negative values come back unchanged and positive ones are flipped, so 5.0 gives -5.0.
 * The positive helpers mirror this, so -3 gives 3.
 */
inline fun Double.negative(): Double = if(this <= 0) this else this * -1

inline fun Float.negative(): Float = if(this <= 0) this else this * -1

inline fun Int.negative(): Int = if(this > 0) this * -1 else this

inline fun Long.negative(): Long = if(this > 0) this * -1 else this

inline fun Double.positive(): Double = if(this > 0) this else this * -1

inline fun Float.positive(): Float = if(this > 0) this else this * -1

inline fun Int.positive(): Int = if(this <= 0) this * -1 else this

inline fun Long.positive(): Long = if(this <= 0) this * -1 else this
