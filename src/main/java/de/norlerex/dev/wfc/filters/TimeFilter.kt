/*
 * Keeps orders whose start install time of day lies between start and end inclusive, ignoring the
 * date; for example, 08:00–12:00 keeps 12:00 but drops 12:01.
 */
package de.norlerex.dev.wfc.filters

import de.norlerex.dev.wfc.model.Order
import java.time.LocalTime
import kotnexlib.toLocalTime

class TimeFilter(val start: LocalTime, val end: LocalTime) : Filter() {

    override fun filter(orders: MutableList<Order>) {
        orders.filter {
            val time = it.startInstallDate?.toLocalTime()

            time != null && !start.isAfter(time) && !end.isBefore(time)
        }.also {
            orders.clear()
            orders.addAll(it)
        }
    }
}
