/*
 * Joins two events that can arrive in either order: the end of the catalog request and the end of
 * saving orders. isRunning marks an open catalog request and isSaved a finished save. Whichever of
 * the two events arrives second calls updateOrders, so the order refresh runs only after both have
 * happened.
 */
package de.norlerex.dev.wfc.other;

import de.norlerex.dev.wfc.gui.notifications.DownloadNotification;
import de.norlerex.dev.wfc.interfaces.callbacks.RefreshFinishedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.RequestCallback;
import de.norlerex.dev.wfc.services.CatalogService;
import de.norlerex.dev.wfc.services.OrderService;

public class CatalogDownloader implements RequestCallback {

    private boolean isRunning = false;
    private boolean isSaved = false;
    private DownloadNotification downloadNotification;

    public void startCatalogDownload() {
        // Set before the request so that a save finishing in the meantime waits for
        // onRequestSuccesful instead of refreshing early.
        this.isRunning = true;
        CatalogService.getInstance().requestCatalogs(this);
    }

    /**
     * Does nothing unless the catalog service flags missing elements. The flag is cleared first
     * and the orders are rebuilt. The notification and the refresh callback fire only if a save
     * has supplied a notification.
     */
    private void updateOrders() {
        if (!CatalogService.getInstance().hasMissingElements()) {
            return;
        }
        CatalogService.getInstance().setMissingElements(false);
        OrderService.getInstance().initOrders();
        if (this.downloadNotification != null) {
            this.downloadNotification.finish();
            RefreshFinishedCallback refreshFinishedCallback = OrderService.getInstance().getRefreshFinishedCallback();
            if (refreshFinishedCallback != null) {
                refreshFinishedCallback.onRefreshFinished();
            }
        }
    }

    public void onSaveOrdersDone(DownloadNotification downloadNotification) {
        this.downloadNotification = downloadNotification;
        this.isSaved = true;
        if (!this.isRunning) {
            updateOrders();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onRequestSuccesful() {
        if (this.isSaved) {
            updateOrders();
        }
        this.isRunning = false;
    }

    @Override
    public void onRequestFailed() {
        // A failed request only ends the running state, so a later onSaveOrdersDone calls
        // updateOrders right away.
        this.isRunning = false;
    }
}
