/*
 * Splits orders by whether getInstallDatesOrNull returns a value and replaces the list contents in
 * place; the init block tags the filter as INSTALL_DATE.
 */
package de.norlerex.dev.wfc.filters

import de.norlerex.dev.wfc.enums.FilterType
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.enums.DateFilter

class InstallDatesFilter(val dateFilter: DateFilter) : Filter() {

    init {
        filterType = FilterType.INSTALL_DATE
    }

    override fun filter(orders: MutableList<Order>) {
        when(dateFilter) {
            DateFilter.WithDate -> orders.filter { it.getInstallDatesOrNull() != null }
            DateFilter.WithoutDate -> orders.filter { it.getInstallDatesOrNull() == null }
            // Copies the list so that clearing orders below does not empty the result being
            // re-added.
            DateFilter.All -> orders.toList()
        }.apply {
            orders.clear()
            orders.addAll(this)
        }
    }
}
