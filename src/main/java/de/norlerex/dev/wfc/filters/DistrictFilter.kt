/*
 * Narrows the list in place to orders whose consumer address district equals the given string
 * exactly. Orders lacking a consumer address or district are removed.
 */
package de.norlerex.dev.wfc.filters

import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.kotlin.getDistrict
import de.norlerex.dev.wfc.model.Order

class DistrictFilter(val district: String) : Filter() {

    override fun filter(orders: MutableList<Order>) {
         orders.filter {
             it.getAddressByType(AddressType.CONSUMER)?.getDistrict() == district
         }.also {
             orders.clear()
             orders.addAll(it)
         }
    }
}
