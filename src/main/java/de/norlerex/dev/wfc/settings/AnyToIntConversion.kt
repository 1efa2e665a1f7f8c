package de.norlerex.dev.wfc.settings

/** Same as [Any.anyToIntOrNull], for callers that pass the value as argument. */
fun anyToIntOrNull(value: Any?): Int? = value.anyToIntOrNull()
