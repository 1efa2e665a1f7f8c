/*
 * Packages one image upload retry so it can be posted or scheduled as a Runnable. When it runs, it
 * hands the stored order, retry count and sync options back to the callback's retryImageUpload
 * unchanged.
 */
package de.norlerex.dev.wfc.runnables;

import de.norlerex.dev.wfc.interfaces.callbacks.ImageUploadCallback;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SyncOptions;

public class ImageUploadRetryRunnable implements Runnable {

    private final ImageUploadCallback imageUploadCallback;

    private final Order order;

    private final int retryCount;

    private final SyncOptions syncOptions;

    public ImageUploadRetryRunnable(ImageUploadCallback imageUploadCallback, Order order, int retryCount, SyncOptions syncOptions) {
        this.imageUploadCallback = imageUploadCallback;
        this.order = order;
        this.retryCount = retryCount;
        this.syncOptions = syncOptions;
    }

    @Override
    public void run() {
        imageUploadCallback.retryImageUpload(order, retryCount, syncOptions);
    }

}
