/*
 * One method that receives a List of Order values when invoked.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.Order;

import java.util.List;

public interface OrderDataSetSyncFinishedCallback {

    void onOrderDataSetSyncFinished(final List<Order> toSyncOrders);

}
