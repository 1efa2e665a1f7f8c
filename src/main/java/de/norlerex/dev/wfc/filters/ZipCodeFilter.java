/*
 * Keeps orders whose consumer ZIP code, read as an integer, falls within an optional inclusive
 * range, and replaces the passed list's contents with them.
 */
package de.norlerex.dev.wfc.filters;

import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.enums.FilterType;
import de.norlerex.dev.wfc.model.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for the ZIP code.
 */
public class ZipCodeFilter extends Filter {
    private final int zipCodeStart;
    private final int zipCodeEnd;

    public ZipCodeFilter(int zipCodeStart, int zipCodeEnd) {
        super.setFilterType(FilterType.ZIP_CODE);
        this.zipCodeStart = zipCodeStart;
        this.zipCodeEnd = zipCodeEnd;
    }

    @Override
    public void filter(List<Order> orders) {
        List<Order> filteredOrders = new ArrayList<>();

        for (Order order : orders) {
            int orderZipCodes = order.getAddressByType(AddressType.CONSUMER).getLocation().getZipCodeAsInt();

            // Either bound set to -1 leaves that side open; with start 10000 and end 19999, 12345
            // is kept and 20000 is dropped, while start -1 with end 19999 keeps every code up to
            // 19999.
            if (zipCodeStart != -1 && orderZipCodes < zipCodeStart) {
                continue;
            }
            if (zipCodeEnd != -1 && orderZipCodes > zipCodeEnd) {
                continue;
            }
            filteredOrders.add(order);
        }
        orders.clear();
        orders.addAll(filteredOrders);
    }

    public int getZipCodeStart() {
        return zipCodeStart;
    }

    public int getZipCodeEnd() {
        return zipCodeEnd;
    }
}
