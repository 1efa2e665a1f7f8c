/*
 * Keeps only orders whose start install date falls between start and end inclusive, and drops
 * orders without a start date. The list contents are replaced in place.
 */
package de.norlerex.dev.wfc.filters

import de.norlerex.dev.wfc.model.Order
import java.time.LocalDate
import kotnexlib.toLocalDate

class DateFilter(val start: LocalDate, val end: LocalDate) : Filter() {

    override fun filter(orders: MutableList<Order>) {
        orders.filter {
            val date = it.startInstallDate?.toLocalDate()

            date != null && !start.isAfter(date) && !end.isBefore(date)
        }.also {
            orders.clear()
            orders.addAll(it)
        }
    }
}
