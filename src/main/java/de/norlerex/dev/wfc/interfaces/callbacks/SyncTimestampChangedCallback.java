/*
 * One method that passes a long timestamp value to the implementer.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface SyncTimestampChangedCallback {

    void onSyncTimestampChanged(long syncTimestamp);

}
