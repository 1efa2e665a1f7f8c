/*
 * Defines the contract for order filters: filter prunes the given list, and the getter and setter
 * carry an optional FilterType tag. Because the filters are chained on one list, each filter sees
 * only the orders that earlier filters left in it.
 */
package de.norlerex.dev.wfc.filters;

import de.norlerex.dev.wfc.enums.FilterType;
import de.norlerex.dev.wfc.model.Order;

import java.util.List;

/**
 * Base of the order list filters. OrderAdapter applies its filters one after another to the same
 * list, each one narrowing it in place.
 */
public abstract class Filter {

    /**
     * Set by the subclasses that have a matching type; null for the others.
     */
    private FilterType filterType;

    /**
     * Removes from {@code orders} every order this filter does not keep; the list is changed in
     * place, so it must be mutable.
     */
    public abstract void filter(List<Order> orders);

    public FilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }
}
