package kotnexlib

// Comparison of two maps: this map is the "left" one, the argument the "right" one.

/** Same keys with equal values. */
fun <K, V> Map<K, V>.areEqual(other: Map<K, V>): Boolean = this == other

/** Entries whose key is only in this map. */
fun <K, V> Map<K, V>.keysOnlyLeft(other: Map<K, V>): Map<K, V> = filterKeys { it !in other }

/** Entries whose key is only in [other]. */
fun <K, V> Map<K, V>.keysOnlyRight(other: Map<K, V>): Map<K, V> = other.filterKeys { it !in this }

/** Keys present in both maps with different values, with both values. */
fun <K, V> Map<K, V>.entriesDiffering(other: Map<K, V>): Map<K, DifferingValues<V>> =
    filter { (key, value) -> key in other && other[key] != value }
        .mapValues { (key, value) ->
            @Suppress("UNCHECKED_CAST")
            DifferingValues(value, other[key] as V)
        }
