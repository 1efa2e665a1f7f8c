/*
 * One method that receives a List of Order values from the caller.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.Order;

import java.util.List;

public interface OrderDataSetChangedCallback {

    void onOrderDataSetChanged(List<Order> validOrders);
}
