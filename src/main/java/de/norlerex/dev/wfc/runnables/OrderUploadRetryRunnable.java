/*
 * Captures one order upload attempt so it can run later. run passes the stored order, retry count
 * and sync options unchanged to OrderService.uploadOrder.
 */
package de.norlerex.dev.wfc.runnables;

import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SyncOptions;
import de.norlerex.dev.wfc.services.OrderService;

public class OrderUploadRetryRunnable implements Runnable {

    private final Order order;

    private final int retryCount;

    private final SyncOptions syncOptions;

    public OrderUploadRetryRunnable(Order order, int retryCount, SyncOptions syncOptions) {
        this.order = order;
        this.retryCount = retryCount;
        this.syncOptions = syncOptions;
    }

    @Override
    public void run() {
        OrderService.getInstance().uploadOrder(order, retryCount, syncOptions);
    }

}
