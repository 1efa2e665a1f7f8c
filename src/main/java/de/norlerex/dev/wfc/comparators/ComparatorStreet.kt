/*
 * Sorts orders by consumer street name ignoring case, then by numeric house number. Orders lacking
 * a consumer address are placed last before the sort mode is applied.
 */
package de.norlerex.dev.wfc.comparators

import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.model.Order

class ComparatorStreet(private val sortMode: SortMode) : Comparator<Order> {

    override fun compare(order0: Order, order1: Order) : Int {
        val address1 = order0.getAddressByType(AddressType.CONSUMER)
        val address2 = order1.getAddressByType(AddressType.CONSUMER)
        val streetAsStringReversedOrderItem1 = address1?.location?.street?.name
        val streetAsStringReversedOrderItem2 = address2?.location?.street?.name
        val streetNo1 = address1?.location?.street?.noAsInt ?: 0
        val streetNo2 = address2?.location?.street?.noAsInt ?: 0

        // The null cases pass through the sort mode, so under DESC orders without a consumer
        // address come first.
        val compare = when {
            address1 == null && address2 == null -> 0
            address1 == null -> 1
            address2 == null -> -1
            else -> {
                // Precondition: a present consumer address must yield a street name, or the !!
                // throws.
                val compareTo = streetAsStringReversedOrderItem1!!.compareTo(streetAsStringReversedOrderItem2!!, true)
                when {
                    compareTo != 0 -> compareTo
                    else -> streetNo1.compareTo(streetNo2)
                }
            }
        }

        return sortMode.handleCompareResult(compare)
    }
}
