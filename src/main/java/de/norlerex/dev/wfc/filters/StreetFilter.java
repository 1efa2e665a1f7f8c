/*
 * Keeps only orders whose consumer street name contains the given text, ignoring case, and writes
 * the result back into the passed list.
 */
package de.norlerex.dev.wfc.filters;

import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.enums.FilterType;
import de.norlerex.dev.wfc.model.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for the street name.
 */
public class StreetFilter extends Filter {
    private final String street;

    public StreetFilter(String street) {
        super.setFilterType(FilterType.STREET);
        this.street = street;
    }

    @Override
    public void filter(List<Order> orders) {
        List<Order> filteredOrders = new ArrayList<>();
        for (Order order : orders) {
            // Lower-casing both sides makes "haupt" match "Hauptstraße"; the consumer address, its
            // location and its street must all be present, or the chain throws.
            if (order.getAddressByType(AddressType.CONSUMER)
                    .getLocation()
                    .getStreet()
                    .getName()
                    .toLowerCase()
                    .contains(street.toLowerCase())) {
                filteredOrders.add(order);
            }
        }
        orders.clear();
        orders.addAll(filteredOrders);
    }

    public String getStreet() {
        return street;
    }
}
