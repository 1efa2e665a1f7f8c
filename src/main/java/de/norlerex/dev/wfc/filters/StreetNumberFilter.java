/*
 * Keeps orders whose consumer street number lies in an optional inclusive range and has the wanted
 * parity, then writes them back into the passed list.
 */
package de.norlerex.dev.wfc.filters;

import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.enums.FilterType;
import de.norlerex.dev.wfc.model.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for the street number.
 */
public class StreetNumberFilter extends Filter {
    /**
     * EVEN and ODD equal the remainder of a number divided by 2, so they can be compared with it
     * directly.
     */
    public static final int EVEN = 0;
    public static final int ODD = 1;
    public static final int ANY = 2;
    /**
     * Even(0), odd(1) or any(2) number filter.
     */
    private final int streetNumberType;
    private final int streetNumberStart;
    private final int streetNumberEnd;

    public StreetNumberFilter(int streetNumberStart, int streetNumberEnd, int streetNumberType) {
        super.setFilterType(FilterType.STREET_NUMBER);
        this.streetNumberStart = streetNumberStart;
        this.streetNumberEnd = streetNumberEnd;
        this.streetNumberType = streetNumberType;
    }

    @Override
    public void filter(List<Order> orders) {
        List<Order> filteredOrders = new ArrayList<>();
        for (Order order : orders) {
            int streetNumber = order.getAddressByType(AddressType.CONSUMER).getLocation().getStreet().getNoAsInt();

            // A bound of -1 switches that side of the range off; otherwise both bounds are
            // inclusive.
            if (streetNumberStart != -1 && streetNumber < streetNumberStart) {
                continue;
            }
            if (streetNumberEnd != -1 && streetNumber > streetNumberEnd) {
                continue;
            }
            // With start 10, end 20 and EVEN, number 12 is kept, 13 fails parity and 22 fails the
            // range; a negative number has remainder -1 and passes only ANY.
            if (streetNumberType == ANY || streetNumberType == (streetNumber % 2)) {
                filteredOrders.add(order);
            }
        }
        orders.clear();
        orders.addAll(filteredOrders);
    }

    public int getStreetNumberStart() {
        return streetNumberStart;
    }

    public int getStreetNumberEnd() {
        return streetNumberEnd;
    }

    public int getStreetNumberType() {
        return streetNumberType;
    }
}
