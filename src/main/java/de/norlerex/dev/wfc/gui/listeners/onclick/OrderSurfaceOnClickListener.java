/*
 * Toggles the selection of one order in the shared order adapter when its surface is clicked: the
 * same order clears the selection, and any other order replaces it.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.view.View;

import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.OrderService;

public class OrderSurfaceOnClickListener implements View.OnClickListener {

    private final Order order;

    public OrderSurfaceOnClickListener(Order order) {
        this.order = order;
    }

    @Override
    public void onClick(View v) {
        // equals is called on order, so it must not be null. A null current selection simply
        // compares unequal, which leads to selecting the order.
        if (order.equals(OrderService.getInstance().getOrderAdapter().getSelectedOrder())) {
            OrderService.getInstance().getOrderAdapter().setSelectedOrder(null);
        } else {
            OrderService.getInstance().getOrderAdapter().setSelectedOrder(order);
        }
    }
}
