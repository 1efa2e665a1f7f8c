/*
 * Keeps the orders still to be uploaded and drives retries of them through SyncService.
 * SyncService reports back through onRetrySuccess, onRetryFailed and the data-sync callbacks. A
 * retry counts how many orders need a data sync before triggering syncOrder for each one. Two
 * separate completions follow. When the data-sync count falls below one, the one-shot finished
 * callback fires. When retryQueue runs empty, isSyncing is cleared and the successes go to
 * SyncService.
 */
package de.norlerex.dev.wfc.other;

import com.bugfender.sdk.Bugfender;

import de.norlerex.dev.wfc.enums.SyncState;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSetSyncFinishedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSyncCallback;
import de.norlerex.dev.wfc.managers.HttpErrorCodesManager;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SyncOptions;
import de.norlerex.dev.wfc.services.SyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents the synchronization queue
 *
 * <p>
 * Stores all orders which should be synced in the waitingQueue. A retry copies the waitingQueue into the retryQueue and syncs each order again
 * through the {@link SyncService}. When the retryQueue is empty again the collected successes are handed back to the {@link SyncService}.
 * </p>
 *
 * <p>
 * The {@link SyncQueue} implements the {@link OrderDataSyncCallback} and counts the order data syncs of a retry. When all of them are done the
 * {@link OrderDataSetSyncFinishedCallback#onOrderDataSetSyncFinished(List)} method is called with the orders whose data sync failed.
 * </p>
 */
public class SyncQueue implements OrderDataSyncCallback {

    /**
     * Orders waiting for upload, kept without duplicates as judged by Order.equals and in order of
     * first insertion. This is the list that retry copies and that the emptiness, size and
     * order-number helpers report on.
     */
    private final List<Order> waitingQueue = new ArrayList<>();
    /**
     * Copy-on-write, so the for-each in retry walks a snapshot. Removals by onRetrySuccess,
     * onRetryFailed or remove while that loop runs cannot raise a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Order> retryQueue = new CopyOnWriteArrayList<>();
    /**
     * Orders that succeeded in the current retry. Cleared at the start of each retry and passed to
     * SyncService once retryQueue empties.
     */
    private final List<Order> success = new ArrayList<>();
    /**
     * Orders whose data sync failed in the current retry; they are handed to the finished
     * callback.
     */
    private final List<Order> asyncOrders = new ArrayList<>();

    private boolean isSyncing = false;
    /**
     * Number of data-sync callbacks still expected in the current retry. It is set in retry and
     * decremented by each success or failure callback.
     */
    private int runningOrderDataSyncCounter;
    /**
     * One-shot listener: it is set to null after firing, so it must be set again before each retry
     * that should report.
     */
    private OrderDataSetSyncFinishedCallback orderDataSetSyncFinishedCallback;

    //Callback methods
    @Override
    public void onOrderDataSyncSuccess(Order order, SyncOptions syncOptions) {
        onOrderDataSync();
    }

    @Override
    public void onOrderDataSyncFailed(Order order, SyncOptions syncOptions) {
        this.asyncOrders.add(order);
        onOrderDataSync();
    }

    public void setOrderDataSetSyncFinishedCallback(OrderDataSetSyncFinishedCallback orderDataSetSyncFinishedCallback) {
        this.orderDataSetSyncFinishedCallback = orderDataSetSyncFinishedCallback;
    }

    private void onOrderDataSync() {
        //TODO this counter can run wild!!!
        this.runningOrderDataSyncCounter--;
        // Fires once the count drops below one rather than only at exactly zero. The list is
        // cleared right after the call, so the callback has to use or copy it during the call.
        if (this.runningOrderDataSyncCounter < 1 && this.orderDataSetSyncFinishedCallback != null) {
            this.orderDataSetSyncFinishedCallback.onOrderDataSetSyncFinished(this.asyncOrders);
            this.asyncOrders.clear();
            this.orderDataSetSyncFinishedCallback = null;
        }
    }

    //Casual methods
    public void addAll(List<Order> orders) {
        for (Order order : orders) {
            if (!this.waitingQueue.contains(order)) {
                this.waitingQueue.add(order);
            }
        }
    }

    public void add(Order order) {
        if (!this.waitingQueue.contains(order)) {
            this.waitingQueue.add(order);
        }
    }

    public boolean contains(Order order) {
        return this.waitingQueue.contains(order);
    }

    public boolean isRetrying(Order order) {
        return this.retryQueue.contains(order);
    }

    /**
     * Start the retry of all orders in the queue.
     * <p>
     * The retry process takes the queue entries as they are ordered.
     * </p>
     */
    public void retry() {
        // Skipped while a retry is running or while uploads are blocked. The skip is only logged,
        // and the orders stay queued for a later call.
        if (!this.isSyncing && !HttpErrorCodesManager.INSTANCE.isUploadBlocked()) {
            this.isSyncing = true;
            this.asyncOrders.clear();
            this.success.clear();
            this.retryQueue.clear();
            // Snapshot of waitingQueue; orders added after this point wait for the next retry.
            this.retryQueue.addAll(this.waitingQueue);
            this.runningOrderDataSyncCounter = 0;
            for (Order order : this.retryQueue) {
                // Only orders in ORDER_DATA_SYNC_FAILED are expected to call back through the
                // data-sync methods, so only they are counted. For example, three queued orders
                // with one of them in that state give a count of 1.
                if (order.getSyncState() == SyncState.ORDER_DATA_SYNC_FAILED) {
                    this.runningOrderDataSyncCounter++;
                }
                SyncService.getInstance().syncOrder(order);
            }
            // With no such order no data-sync callback will arrive, so the finished callback fires
            // here at once with the empty list.
            if (this.runningOrderDataSyncCounter == 0 && this.orderDataSetSyncFinishedCallback != null) {
                this.orderDataSetSyncFinishedCallback.onOrderDataSetSyncFinished(this.asyncOrders);
                this.orderDataSetSyncFinishedCallback = null;
            }
        } else {
            Bugfender.i(WfcApplicationKt.getTAG(this), "Überspringe automatischen Upload...");
        }
    }

    /**
     * Removes an order from the queue.
     * <p>
     * An order can also be removed while a retry of the queue is running; it is then removed from the retry queue as well.
     * </p>
     *
     * @param order to be removed.
     * @return false if the order was part of a running retry, true otherwise.
     */
    public boolean remove(Order order) {
        // During a retry the order also leaves retryQueue, so the end-of-retry check in
        // onRetrySuccess and onRetryFailed no longer waits for it.
        if (this.isSyncing && this.retryQueue.contains(order)) {
            this.retryQueue.remove(order);
            this.waitingQueue.remove(order);
            return false;
        }
        this.waitingQueue.remove(order);
        return true;
    }

    /**
     * Handles the success of retrying an order.
     * <p>
     * Remove the order from the retry queue and waitingQueue. If the retry queue is empty the sync service will get triggered to handle the collected
     * successes. <code>isSyncing</code> is set to false.
     * </p>
     *
     * @param order The successful synced order.
     */
    public void onRetrySuccess(Order order) {
        this.retryQueue.remove(order);
        this.waitingQueue.remove(order);
        this.success.add(order);
        // Whichever order finishes last, by success or failure, ends the retry. With orders a and
        // b, the callback for the later one clears isSyncing.
        if (this.retryQueue.isEmpty()) {
            this.isSyncing = false;
            SyncService.getInstance().onSyncQueueRetryFinished(success);
        }
    }

    /**
     * Handles the failure of retrying an order.
     * <p>
     * Remove the order from the retry queue. If the retry queue is empty the sync service will get triggered to handle the collected successes.
     * <code>isSyncing</code> is set to false.
     * </p>
     *
     * @param order The failed synced order.
     */
    public void onRetryFailed(Order order) {
        // Unlike a success, a failed order stays in waitingQueue, so the next retry tries it
        // again.
        this.retryQueue.remove(order);
        if (this.retryQueue.isEmpty()) {
            this.isSyncing = false;
            SyncService.getInstance().onSyncQueueRetryFinished(success);
        }
    }

    /**
     * Returns if the queue is empty.
     *
     * @return true if queue is empty. False if queue contains orders.
     */
    public boolean isEmpty() {
        return this.waitingQueue.isEmpty();
    }

    /**
     * Returns the size of the queue.
     * @return -1 if queue hasn't been initialized. Return 0..* as queue size
     */
    public int getWaitingQueueSize() {
        if (this.waitingQueue != null) {
            return this.waitingQueue.size();
        }
        return -1;
    }

    /**
     * Returns if the queue is retrying orders.
     *
     * @return true if it is retrying. False if not.
     */
    public boolean isRetrying() {
        return this.isSyncing;
    }

    /**
     * Collects the order numbers from the waiting queue.
     *
     * @return String collection of orders. String is empty if waiting queue is empty or queue not created.
     */
    public String getWaitingQueueOrderNos() {
        if (this.waitingQueue == null || this.waitingQueue.isEmpty()) {
            return "";
        }
        StringBuilder waitingOrders = new StringBuilder();
        // Each number is followed by "; ", so orders 1 and 2 give "1; 2; " with a trailing
        // separator.
        this.waitingQueue.forEach(order -> {
            waitingOrders.append(order.getNo());
            waitingOrders.append("; ");
        });
        return waitingOrders.toString();
    }
}
