package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SyncOptions;

/**
 * Success and failure receive the same order and options, so both paths can continue the same sync
 * run.
 */
public interface ImageDataSyncCallback {

    /**
     * ImageData was sent succesfully to server.
     *
     * @param entry order on which image data was sent, can be null when the sync was triggered by the action bar
     * @param options sync options
     */
    void onImageDataSyncSuccess(final Order entry, SyncOptions options);


    /**
     * ImageData failed to sent sucessfully to server.
     *
     * @param entry order on which image data was sent
     * @param options sync options
     */
    void onImageDataSyncFailed(final Order entry, SyncOptions options);
}
