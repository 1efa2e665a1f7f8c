/*
 * Two methods with identical parameters, an Order and SyncOptions, so which method is called tells
 * the outcome.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SyncOptions;

public interface OrderDataSyncCallback {

    void onOrderDataSyncSuccess(final Order entry, SyncOptions options);

    void onOrderDataSyncFailed(final Order entry, SyncOptions options);

}
