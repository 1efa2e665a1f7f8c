/*
 * Three methods, each taking an Order and SyncOptions; the third also receives an int imageCount
 * between those two arguments.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SyncOptions;

public interface ImageUploadCallback {

    void onAllImagesUploadSuccess(final Order order, SyncOptions options);

    void onImagesUploadFailed(final Order order, SyncOptions options);

    void retryImageUpload(final Order entry, final int imageCount, SyncOptions options);

}
