/*
 * Toggles the selection of one order in the shared done-orders adapter when its surface is
 * clicked.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.view.View;

import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.OrderService;

public class DoneOrderSurfaceOnClickListener implements View.OnClickListener {

    private final Order order;

    public DoneOrderSurfaceOnClickListener(Order order) {
        this.order = order;
    }

    @Override
    public void onClick(View v) {
        // Clicking the order that is already selected clears the selection. Clicking any other
        // order, or clicking while nothing is selected, selects it. order must not be null,
        // because equals is called on it.
        if (order.equals(OrderService.getInstance().getDoneOrderAdapter().getSelectedOrder())) {
            OrderService.getInstance().getDoneOrderAdapter().setSelectedOrder(null);
        } else {
            OrderService.getInstance().getDoneOrderAdapter().setSelectedOrder(order);
        }
    }
}
