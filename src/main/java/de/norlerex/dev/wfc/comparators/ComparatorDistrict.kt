/*
 * Sorts orders by consumer address: case-insensitive city, then the value of the field with id 40,
 * then case-insensitive street name, then numeric house number. An address lacking that field
 * sorts after one that has it, and the sort mode then negates the result for DESC. Orders without
 * a consumer address are sorted last.
 */
package de.norlerex.dev.wfc.comparators

import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.model.Order

class ComparatorDistrict(private val sortMode: SortMode) : Comparator<Order> {

    override fun compare(o1: Order, o2: Order): Int {
        val address1 = o1.getAddressByType(AddressType.CONSUMER)
        val address2 = o2.getAddressByType(AddressType.CONSUMER)

        // These early returns bypass the sort mode, so orders without a consumer address stay last
        // even under DESC.
        when {
            address1 == null && address2 == null -> return 0
            address1 == null -> return 1
            address2 == null -> return -1
        }

        val city1 = address1!!.location.name
        val city2 = address2!!.location.name
        val district1 = address1.fields?.firstOrNull { it.id == 40 }?.value
        val district2 = address2.fields?.firstOrNull { it.id == 40 }?.value
        val street1 = address1.location.street.name
        val street2 = address2.location.street.name
        val noAsInt1 = address1.location.street.noAsInt
        val noAsInt2 = address2.location.street.noAsInt

        val compareTo = city1.compareTo(city2, true)

        val result = when {
            compareTo != 0 -> compareTo
            district1 == null && district2 != null -> 1
            district2 == null && district1 != null -> -1
            // With neither field present, street name decides and then the house-number
            // difference, e.g. 12 and 7 give 5, so 12 sorts after 7.
            district1 == null && district2 == null -> street1.compareTo(street2, true).takeIf { it != 0 } ?: (noAsInt1 - noAsInt2)
            else -> {
                val compareTo2 = district1!!.compareTo(district2!!, true)
                when {
                    compareTo2 != 0 -> compareTo2
                    else -> {
                        val compareTo3 = street1.compareTo(street2, true)
                        when (compareTo3 != 0) {
                            true -> compareTo3
                            else -> when {
                                noAsInt1 == noAsInt2 -> 0
                                else -> noAsInt1 - noAsInt2
                            }
                        }
                    }
                }
            }
        }

        return sortMode.handleCompareResult(result)
    }
}
