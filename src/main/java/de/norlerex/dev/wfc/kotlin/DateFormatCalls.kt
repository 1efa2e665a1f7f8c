/*
 * Plain top-level wrappers that forward a Date or Calendar to the format extension, with
 * day.month.year as the default pattern.
 */
package de.norlerex.dev.wfc.kotlin

import java.util.Calendar
import java.util.Date

// The format extensions of ExtensionsJava.kt for callers that pass the date as first argument.

fun format(date: Date, pattern: String = "dd.MM.yyyy"): String = date.format(pattern)

fun format(calendar: Calendar, pattern: String = "dd.MM.yyyy"): String = calendar.format(pattern)
