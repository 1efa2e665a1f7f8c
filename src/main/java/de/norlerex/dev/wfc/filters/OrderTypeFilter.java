/*
 * Keeps only orders whose type equals the given order type, clearing and refilling the passed
 * list.
 */
package de.norlerex.dev.wfc.filters;

import de.norlerex.dev.wfc.enums.FilterType;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.OrderType;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for an order type.
 */
public class OrderTypeFilter extends Filter {
    private final OrderType orderType;

    public OrderTypeFilter(OrderType orderType) {
        super.setFilterType(FilterType.TYPE);
        this.orderType = orderType;
    }

    @Override
    public void filter(List<Order> orders) {
        List<Order> filteredOrders = new ArrayList<>();
        for (Order order : orders) {
            // Calls equals on the filter's type, so an order without a type is simply dropped,
            // while a null filter type would throw.
            if (orderType.equals(order.getType())) {
                filteredOrders.add(order);
            }
        }
        orders.clear();
        orders.addAll(filteredOrders);
    }

    public OrderType getOrderType() {
        return orderType;
    }
}
