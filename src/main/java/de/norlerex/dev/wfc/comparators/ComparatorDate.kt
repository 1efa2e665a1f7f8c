/*
 * Orders by start install date with undated orders last, then lets the sort mode negate the
 * result, so under DESC undated orders come first.
 */
package de.norlerex.dev.wfc.comparators

import de.norlerex.dev.wfc.model.Order

class ComparatorDate(private val sortMode: SortMode) : Comparator<Order> {

    override fun compare(order0: Order, order1: Order) : Int {
        val date0 = order0.startInstallDate
        val date1 = order1.startInstallDate

        val compare = when {
            date0 == null && date1 == null -> 0
            date0 == null -> 1
            date1 == null -> -1
            else -> date0.compareTo(date1)
        }

        return sortMode.handleCompareResult(compare)
    }
}
