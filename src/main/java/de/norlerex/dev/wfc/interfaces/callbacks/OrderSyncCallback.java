/*
 * Two no-argument void methods, one for each outcome.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface OrderSyncCallback {

    void onOrderSyncSuccess();

    void onOrderSyncFailed();

}
