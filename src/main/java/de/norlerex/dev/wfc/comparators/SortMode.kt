/*
 * ASC keeps a comparator result unchanged; DESC negates it to reverse the order.
 */
package de.norlerex.dev.wfc.comparators

enum class SortMode {
    ASC, DESC;

    fun handleCompareResult(compareResult: Int) =
        when (this) {
            ASC -> compareResult
            DESC -> compareResult * -1
        }
}
