/*
 * Keeps only orders whose consumer address location name contains the given text, ignoring case,
 * and replaces the list's contents with them.
 */
package de.norlerex.dev.wfc.filters;

import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.enums.FilterType;
import de.norlerex.dev.wfc.model.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for the city.
 */
public class CityFilter extends Filter {
    private final String city;

    public CityFilter(String city) {
        super.setFilterType(FilterType.CITY);
        this.city = city;
    }

    @Override
    public void filter(List<Order> orders) {
        List<Order> filteredOrders = new ArrayList<>();
        for (Order order : orders) {
            // Both sides are lower-cased before the substring match, so "berg" keeps a location
            // named "Heidelberg"; each order needs a consumer address with a location name, or the
            // call chain throws a NullPointerException.
            if (order.getAddressByType(AddressType.CONSUMER)
                    .getLocation()
                    .getName()
                    .toLowerCase()
                    .contains(city.toLowerCase())) {
                filteredOrders.add(order);
            }
        }
        orders.clear();
        orders.addAll(filteredOrders);
    }

    public String getCity() {
        return city;
    }
}
