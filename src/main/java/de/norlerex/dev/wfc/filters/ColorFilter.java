/*
 * Keeps only orders whose color, as an integer, is one of a given set of colors; the list passed
 * to filter is changed in place.
 */
package de.norlerex.dev.wfc.filters;

import de.norlerex.dev.wfc.enums.FilterType;
import de.norlerex.dev.wfc.model.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for color.
 */
public class ColorFilter extends Filter {
    private final List<Integer> colors;

    public ColorFilter(List<Integer> colors) {
        super.setFilterType(FilterType.COLOR);
        // Copies the given colors so later changes to the caller's list do not alter the filter;
        // getColors, however, exposes this internal copy.
        this.colors = new ArrayList<>();
        this.colors.addAll(colors);
    }

    @Override
    public void filter(List<Order> orders) {
        List<Order> filteredOrders = new ArrayList<>();
        for (Order order : orders) {
            if (colors.contains(order.getHexColorAsInt())) {
                filteredOrders.add(order);
            }
        }
        orders.clear();
        orders.addAll(filteredOrders);
    }

    public List<Integer> getColors() {
        return colors;
    }
}
