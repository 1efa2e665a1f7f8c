/*
 * Extension helpers that move between Calendar, Date, epoch milliseconds, LocalDate and LocalTime,
 * always by way of epoch milliseconds, and that format dates as text.
 */
package kotnexlib

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Date and time helpers; all conversions use the device's default time zone.

/** True when this calendar's date is today's date. */
fun Calendar.isToday(): Boolean = toLocalDate() == LocalDate.now()

/**
 * A new Calendar on each call; changing it later leaves this Date untouched.
 */
fun Date.toCalendar(): Calendar = Calendar.getInstance().also { it.time = this }

/** Milliseconds since the epoch to a Date. */
fun Long.toDate(): Date = Date(this)

/**
 * The date depends on the zone: an instant just after midnight UTC can still fall on the previous
 * day in a zone behind UTC.
 */
fun Calendar.toLocalDate(): LocalDate =
    Instant.ofEpochMilli(timeInMillis).atZone(ZoneId.systemDefault()).toLocalDate()

fun Calendar.toLocalTime(): LocalTime =
    Instant.ofEpochMilli(timeInMillis).atZone(ZoneId.systemDefault()).toLocalTime()

/** Hours and minutes, e.g. "07:05". */
fun LocalTime.toHHMM(): String = format(DateTimeFormatter.ofPattern("HH:mm"))

/** Start of this day. */
fun LocalDate.getAsDate(): Date = Date.from(atStartOfDay(ZoneId.systemDefault()).toInstant())

/** This time of day on today's date. */
fun LocalTime.getAsDate(): Date =
    Date.from(atDate(LocalDate.now()).atZone(ZoneId.systemDefault()).toInstant())

fun Calendar.year(): Int = get(Calendar.YEAR)

/** Month as Calendar counts it, 0 = January (as DatePickerDialog expects it). */
fun Calendar.month(): Int = get(Calendar.MONTH)

fun Calendar.dayOfMonth(): Int = get(Calendar.DAY_OF_MONTH)

/** Formats with a SimpleDateFormat [pattern] in the German locale, e.g. "E, dd.MM.yyyy". */
fun Date.format(pattern: String): String = SimpleDateFormat(pattern, Locale.GERMANY).format(this)

/**
 * The Date.format extension also compiles to a static format(Date, String), so this function needs
 * another JVM name to avoid a clash.
 */
@JvmName("formatDate")
fun format(date: Date, pattern: String): String = date.format(pattern)
