/*
 * Coordinates the upload of finished orders as a singleton. syncOrder records the order in
 * runningSyncs, updates its state and starts either the order-data stage or the image stage.
 * OrderService and ImageService report back through the four callback methods, which move the
 * state on. Every path ends in onSyncFinished, which releases the runningSyncs entry and updates
 * the queue, the notification and the caller's callback. initSyncQueue must register this service
 * before uploads can report back, so each public entry point runs it whenever the queue is null,
 * including after cancelAll. Each state change is stored through updateSyncState, and adapter
 * changes are posted to the main thread.
 */
package de.norlerex.dev.wfc.services;

import android.os.Handler;
import android.os.Looper;

import com.bugfender.sdk.Bugfender;

import de.norlerex.dev.wfc.adapters.DoneOrderAdapter;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.enums.SyncState;
import de.norlerex.dev.wfc.gui.notifications.UploadNotification;
import de.norlerex.dev.wfc.interfaces.callbacks.ImageDataSyncCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSetSyncFinishedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSyncCallback;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SyncOptions;
import de.norlerex.dev.wfc.other.SyncQueue;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.runnables.SyncTimer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Upload orchestrator for finished orders.
 *
 * <p>
 * A sync runs in two stages: first the order data ({@link OrderService#uploadOrder}), then the images of the order as one
 * zip ({@link ImageService#syncImagesCompressed}). The order's {@link SyncState} follows the stages (RUNNING / FAILED) and
 * is DISABLED again when both are done. Orders that are not completely synced stay in the {@link SyncQueue}, which the
 * {@link SyncTimer} retries every sync interval, and which is retried when the connection comes back.
 * </p>
 *
 * <p>
 * The service receives the results of both stages as {@link OrderDataSyncCallback} and {@link ImageDataSyncCallback}.
 * </p>
 */
public class SyncService implements OrderDataSyncCallback, ImageDataSyncCallback {

    /**
     * The instance is created when the class loads, and its constructor does no work.
     */
    private static final SyncService ourInstance = new SyncService();

    /**
     * An upload that did not report back within this time (e.g. an image upload skipped by ImageServiceExtended
     * without callback) no longer blocks a new sync of the order.
     */
    private static final long RUNNING_TIMEOUT_MS = 10 * 60 * 1000;

    /**
     * Adapter changes go through this handler so they always run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Order id -> start time of the upload running for it, so one order is never uploaded twice at the same time.
     */
    private final Map<Integer, Long> runningSyncs = new ConcurrentHashMap<>();

    /**
     * The queue is null before initSyncQueue and after cancelAll, and the null checks in the entry
     * points and callbacks depend on that.
     */
    private SyncQueue syncQueue;
    private SyncTimer syncTimer;
    private UploadNotification uploadNotification;

    public static SyncService getInstance() {
        return ourInstance;
    }

    private SyncService() {
    }

    /**
     * Registers this service for the upload results, fills the queue with the orders of the DB that are not synced
     * completely and starts the sync timer. Orders stored while a stage was running are treated as failed in that stage.
     */
    public void initSyncQueue() {
        // Calling this again only registers the same instance again as the callback.
        OrderService.getInstance().setOrderDataSyncCallback(this);
        ImageService.getInstance().setImageDataSyncCallback(this);

        if (syncQueue == null) {
            syncQueue = new SyncQueue();
        }

        List<Order> asyncOrders = OrderDataService.INSTANCE.getAsyncOrders();
        for (Order order : asyncOrders) {
            // Each upload then resumes from the stage it was in. For example,
            // IMAGE_DATA_SYNC_RUNNING becomes IMAGE_DATA_SYNC_FAILED, so the next syncOrder
            // uploads only the images. These states are set on the objects only and are not stored
            // here.
            if (order.getSyncState() == SyncState.ORDER_DATA_SYNC_RUNNING) {
                order.setSyncState(SyncState.ORDER_DATA_SYNC_FAILED);
            } else if (order.getSyncState() == SyncState.IMAGE_DATA_SYNC_RUNNING) {
                order.setSyncState(SyncState.IMAGE_DATA_SYNC_FAILED);
            }
        }
        syncQueue.addAll(asyncOrders);

        // Only one timer is started. After cancelAll the timer is null, and the next init starts a
        // new one.
        if (syncTimer == null) {
            syncTimer = new SyncTimer(syncQueue);
            syncTimer.start();
        }
    }

    /**
     * @return true while orders exist whose upload is not finished.
     */
    public boolean isSyncRequired() {
        // An empty queue after initialisation yields false.
        if (syncQueue == null) {
            initSyncQueue();
        }
        return !syncQueue.isEmpty();
    }

    /**
     * Retries every order of the queue. The callback gets the orders whose order data could not be uploaded once the
     * order data of this retry is through.
     */
    public void startSyncQueue(OrderDataSetSyncFinishedCallback orderDataSetSyncFinishedCallback) {
        if (syncQueue == null) {
            initSyncQueue();
        }
        // The callback is set before retry() so that this retry's results reach it.
        syncQueue.setOrderDataSetSyncFinishedCallback(orderDataSetSyncFinishedCallback);
        syncQueue.retry();
    }

    /**
     * Retries the queue after the device got a connection again.
     */
    public void retryOnConnectionChanged() {
        if (syncQueue == null) {
            initSyncQueue();
        }
        // While a retry is running no second one is started, so orders are not retried twice at
        // once.
        if (!syncQueue.isEmpty() && !syncQueue.isRetrying()) {
            Bugfender.i(WfcApplicationKt.getTAG(this), "Verbindung wiederhergestellt. Starte Upload der " + syncQueue.getWaitingQueueSize() + " nicht synchronisierten Aufträge.");
            syncQueue.retry();
        }
    }

    /**
     * Sync started by the user (tap on the sync symbol): the connection type set by the user does not matter.
     */
    public void syncOrderManually(Order order) {
        Bugfender.i(WfcApplicationKt.getTAG(this), "Manueller Upload für Auftrag " + order.getNo());
        // ignoreConnectionType(true) makes startImageSync skip its wait for Wi-Fi.
        syncOrder(order, new SyncOptions().ignoreConnectionType(true));
    }

    public void syncOrder(Order order) {
        syncOrder(order, new SyncOptions());
    }

    /**
     * Uploads a finished order. A freshly finished order (sync state DISABLED) is marked as done in the DB and moved to
     * the list of done orders first. An order whose order data was already uploaded (IMAGE_DATA_SYNC_FAILED) only gets
     * its images uploaded.
     */
    public void syncOrder(Order order, SyncOptions syncOptions) {
        if (syncQueue == null) {
            initSyncQueue();
        }

        // An order is skipped while a recorded start is younger than RUNNING_TIMEOUT_MS. For
        // example, a start 3 minutes ago is skipped. A start 11 minutes ago gives 660000, which is
        // not below 600000, so a new upload begins and its start replaces the entry.
        Long runningSince = runningSyncs.get(order.getId());
        if (runningSince != null && System.currentTimeMillis() - runningSince < RUNNING_TIMEOUT_MS) {
            Bugfender.i(WfcApplicationKt.getTAG(this), "Upload übersprungen, da für den Auftrag bereits ein Upload läuft (" + order.getNo() + ")");
            if (syncQueue.isRetrying(order)) {
                // Ends this order's part of the queue retry; the running upload reports its own result.
                if (order.getSyncState() == SyncState.ORDER_DATA_SYNC_FAILED) {
                    // A skipped order whose order data is still pending is reported as an
                    // order-data failure first. It therefore appears among the failed orders of
                    // this retry.
                    syncQueue.onOrderDataSyncFailed(order, syncOptions);
                }
                syncQueue.onRetryFailed(order);
            }
            return;
        }
        // The entry is made before any state change and is removed only in onSyncFinished.
        runningSyncs.put(order.getId(), System.currentTimeMillis());

        // This is computed before the DISABLED branch, so a freshly finished order always gets the
        // full upload. A stale IMAGE_DATA_SYNC_RUNNING, as left behind after the timeout, also
        // means only the images are uploaded.
        final boolean onlyImages = order.getSyncState() == SyncState.IMAGE_DATA_SYNC_FAILED
                || order.getSyncState() == SyncState.IMAGE_DATA_SYNC_RUNNING;

        if (order.getSyncState() == SyncState.DISABLED) {
            // Stored as failed first, so an order is still uploaded later if the app ends during the upload.
            order.setSyncState(SyncState.ORDER_DATA_SYNC_FAILED);
            OrderDataService.INSTANCE.setDone(order);
            // The DB is updated first, and then the lists are changed on the main thread.
            moveToDoneOrders(order);
        }

        getUploadNotification().uploadStarted(order);

        if (onlyImages) {
            startImageSync(order, syncOptions);
        } else {
            updateSyncState(order, SyncState.ORDER_DATA_SYNC_RUNNING);
            // When the options forbid retries, the overload with an explicit 0 is used.
            if (syncOptions.noRetry()) {
                OrderService.getInstance().uploadOrder(order, 0, syncOptions);
            } else {
                OrderService.getInstance().uploadOrder(order, syncOptions);
            }
        }
    }

    /**
     * Stops the timer and forgets every queued order (logout). The orders themselves stay in the DB until it is cleared.
     */
    public void cancelAll() {
        if (syncTimer != null) {
            // The timer is stopped before the queue is dropped.
            syncTimer.cancel();
            syncTimer = null;
        }
        syncQueue = null;
        // Uploads that are still running report into a null queue. onSyncFinished skips the queue
        // in that case, and their runningSyncs entries are already gone.
        runningSyncs.clear();
        if (uploadNotification != null) {
            uploadNotification.cancel();
            uploadNotification = null;
        }
    }

    /**
     * Called by the {@link SyncQueue} when every order of a retry has finished.
     */
    public void onSyncQueueRetryFinished(List<Order> success) {
        // When the queue has been dropped, 0 is logged as still open.
        Bugfender.i(WfcApplicationKt.getTAG(this), "Wiederholung des Uploads beendet. Erfolgreich: " + success.size()
                + "; weiterhin offen: " + (syncQueue != null ? syncQueue.getWaitingQueueSize() : 0));
    }

    // Order data stage

    @Override
    public void onOrderDataSyncSuccess(Order order, SyncOptions options) {
        Bugfender.i(WfcApplicationKt.getTAG(this), "Auftragsdaten hochgeladen (" + order.getNo() + ")");
        // The queue is told only about orders that belong to its current retry.
        if (syncQueue != null && syncQueue.isRetrying(order)) {
            syncQueue.onOrderDataSyncSuccess(order, options);
        }

        if (options.orderDataOnly()) {
            // The images stay pending and are uploaded by a later sync.
            updateSyncState(order, SyncState.IMAGE_DATA_SYNC_FAILED);
            onSyncFinished(order, options, false);
        } else {
            startImageSync(order, options);
        }
    }

    @Override
    public void onOrderDataSyncFailed(Order order, SyncOptions options) {
        Bugfender.w(WfcApplicationKt.getTAG(this), "Upload der Auftragsdaten fehlgeschlagen (" + order.getNo() + ")");
        // The failed state is stored before the queue and the caller are told.
        updateSyncState(order, SyncState.ORDER_DATA_SYNC_FAILED);
        if (syncQueue != null && syncQueue.isRetrying(order)) {
            syncQueue.onOrderDataSyncFailed(order, options);
        }
        onSyncFinished(order, options, false);
    }

    // Image stage

    private void startImageSync(Order order, SyncOptions options) {
        // The images wait only when Wi-Fi is required, the options do not override it, Wi-Fi is
        // missing and the order actually has images. An order without images continues on mobile
        // data.
        boolean wifiOnly = !SettingsService.INSTANCE.getSettings().isSyncImagesWithoutWiFi();
        if (wifiOnly && !options.ignoreConnectionType() && !ConnectivityCheckService.getInstance().isWiFiConnected()
                && ImageDataService.getInstance().hasImageData(order)) {
            Bugfender.i(WfcApplicationKt.getTAG(this), "Bilder-Upload wartet auf WLAN (" + order.getNo() + ")");
            // The wait is handled like a failure. The order stays queued and is retried by the
            // timer or after the connection comes back.
            updateSyncState(order, SyncState.IMAGE_DATA_SYNC_FAILED);
            onSyncFinished(order, options, false);
            return;
        }
        updateSyncState(order, SyncState.IMAGE_DATA_SYNC_RUNNING);
        // The result comes back later through onImageDataSyncSuccess or onImageDataSyncFailed.
        ImageService.getInstance().syncImagesCompressed(order, options);
    }

    @Override
    public void onImageDataSyncSuccess(Order order, SyncOptions options) {
        Bugfender.i(WfcApplicationKt.getTAG(this), "Auftrag vollständig synchronisiert (" + order.getNo() + ")");
        // With dontDelete set, the image data of the order is kept after the upload.
        if (!options.dontDelete()) {
            // The finished order keeps a backup zip; the uploaded image files are not needed any more.
            ImageDataService.getInstance().deleteByOrder(order);
        }
        // DISABLED marks the order as fully synced, which ends its stay in the queue below.
        updateSyncState(order, SyncState.DISABLED);
        onSyncFinished(order, options, true);
    }

    @Override
    public void onImageDataSyncFailed(Order order, SyncOptions options) {
        Bugfender.w(WfcApplicationKt.getTAG(this), "Upload der Bilder fehlgeschlagen (" + order.getNo() + ")");
        // Order data that was already uploaded is not sent again, because the next sync uploads
        // only the images.
        updateSyncState(order, SyncState.IMAGE_DATA_SYNC_FAILED);
        onSyncFinished(order, options, false);
    }

    // Helpers

    /**
     * Ends one sync of an order: updates the queue, the notification and the caller's callback.
     */
    private void onSyncFinished(Order order, SyncOptions options, boolean success) {
        // The entry is removed first, so a new sync of the order can start even if a later step
        // throws.
        runningSyncs.remove(order.getId());
        if (syncQueue != null) {
            if (success) {
                if (syncQueue.isRetrying(order)) {
                    syncQueue.onRetrySuccess(order);
                } else {
                    // A success outside a retry takes the order out of the queue. A failure below
                    // puts it back in.
                    syncQueue.remove(order);
                }
            } else {
                if (syncQueue.isRetrying(order)) {
                    syncQueue.onRetryFailed(order);
                }
                // Stays queued for the next retry.
                syncQueue.add(order);
            }
        }

        // The notification is not created here. After cancelAll it is null, and nothing is shown.
        if (uploadNotification != null) {
            if (success) uploadNotification.uploadDone(order);
            else uploadNotification.uploadFinished(order);
        }

        // Only options that carry a callback report the result, and each sync reports exactly
        // once.
        if (options.hasCallback()) {
            if (success) options.getOrderSyncCallback().onOrderSyncSuccess();
            else options.getOrderSyncCallback().onOrderSyncFailed();
        }
    }

    /**
     * Sets the sync state, stores it (a running stage is stored as failed) and refreshes the order's row in the lists.
     */
    private void updateSyncState(Order order, SyncState syncState) {
        order.setSyncState(syncState);
        try {
            // A storage error is only logged, and the list update below still runs.
            OrderDataService.INSTANCE.updateOrder(order);
        } catch (Exception e) {
            WfcApplicationKt.errorLogJava(this, "Sync-Status konnte nicht gespeichert werden (" + order.getNo() + ")", e);
        }
        // The lambda captures this order and this state. A later state change posts its own update
        // afterwards.
        mainHandler.post(() -> {
            DoneOrderAdapter doneOrderAdapter = OrderService.getInstance().getDoneOrderAdapter();
            if (doneOrderAdapter != null) {
                // A position of -1 means the order is not in the done list, and then nothing
                // changes.
                int position = doneOrderAdapter.getItemPosition(order);
                if (position != -1) {
                    // The list may hold another instance of the same order.
                    doneOrderAdapter.getOrders().get(position).setSyncState(syncState);
                    // The row is refreshed only after the list's own instance has the new state.
                    doneOrderAdapter.notifyItemChanged(order);
                }
            }
        });
    }

    /**
     * Removes a just finished order from the open orders and shows it with the done orders.
     */
    private void moveToDoneOrders(Order order) {
        // Both adapters may be null when their lists are not shown, and then that part is skipped.
        mainHandler.post(() -> {
            OrderAdapter orderAdapter = OrderService.getInstance().getOrderAdapter();
            if (orderAdapter != null) {
                orderAdapter.removeOrder(order);
            }
            DoneOrderAdapter doneOrderAdapter = OrderService.getInstance().getDoneOrderAdapter();
            if (doneOrderAdapter != null) {
                doneOrderAdapter.addOrder(order);
            }
        });
    }

    /**
     * The notification is created on first use and kept until cancelAll.
     */
    private UploadNotification getUploadNotification() {
        if (uploadNotification == null) {
            uploadNotification = new UploadNotification();
        }
        return uploadNotification;
    }
}
