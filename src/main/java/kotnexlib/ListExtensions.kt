/*
 * Reorders a list in place; a target index beyond the end puts the element last.
 */
package kotnexlib

/**
 * Moves [element] to [toIndex] (shifting the others); nothing happens when the element is not in
 * the list.
 */
fun <T> MutableList<T>.move(element: T, toIndex: Int) {
    val fromIndex = indexOf(element)
    if (fromIndex < 0 || fromIndex == toIndex) return
    removeAt(fromIndex)
    add(toIndex.coerceIn(0, size), element)
}
