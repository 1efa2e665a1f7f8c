package kotnexlib

/** The two values a key has in two maps that disagree on it (see [entriesDiffering]). */
data class DifferingValues<V>(val left: V, val right: V)
