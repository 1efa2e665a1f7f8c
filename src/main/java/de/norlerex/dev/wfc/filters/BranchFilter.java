/*
 * Keeps only the orders whose branch equals the given one, rewriting the passed list in place.
 */
package de.norlerex.dev.wfc.filters;

import de.norlerex.dev.wfc.enums.FilterType;
import de.norlerex.dev.wfc.model.Branch;
import de.norlerex.dev.wfc.model.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for a branch.
 */
public class BranchFilter extends Filter {
    private final Branch branch;

    public BranchFilter(Branch branch) {
        super.setFilterType(FilterType.BRANCH);
        this.branch = branch;
    }

    @Override
    public void filter(List<Order> orders) {
        // Matches are gathered in a new list first, then the input is cleared and refilled, so
        // callers holding the same list reference see the filtered result.
        List<Order> filteredOrders = new ArrayList<>();
        for (Order order : orders) {
            if (branch.equals(order.getBranch())) {
                filteredOrders.add(order);
            }
        }
        orders.clear();
        orders.addAll(filteredOrders);
    }

    public Branch getBranch() {
        return branch;
    }
}
