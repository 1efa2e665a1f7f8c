/*
 * Handles a pick from the order search results. It notifies the selection callback, clears all
 * filters if they hide the order, and then selects the order in the shared order adapter.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.view.View;
import android.widget.Toast;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.OrderService;

public class OrderSearchItemOnClickListener implements View.OnClickListener {

    private final Order order;
    private final OrderSelectionCallback orderSelectionCallback;

    public OrderSearchItemOnClickListener(Order order, OrderSelectionCallback orderSelectionCallback) {
        this.order = order;
        this.orderSelectionCallback = orderSelectionCallback;
    }

    @Override
    public void onClick(View v) {
        // The callback runs before any filters are removed and before the adapter's selection
        // changes.
        orderSelectionCallback.onOrderSelectionChanged(order);
        OrderAdapter orderAdapter = OrderService.getInstance().getOrderAdapter();

        // Removing the filters before setSelectedOrder puts the order back into the filtered list,
        // and a long toast tells the user the filters were removed.
        if (!orderAdapter.filteredListContains(order)) {
            orderAdapter.removeFilters();
            Toast.makeText(v.getContext(), R.string.filters_removed, Toast.LENGTH_LONG).show();
        }

        OrderService.getInstance().getOrderAdapter().setSelectedOrder(order);
    }
}
