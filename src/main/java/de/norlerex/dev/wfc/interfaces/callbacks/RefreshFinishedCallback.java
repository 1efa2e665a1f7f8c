/*
 * One no-argument void method that the caller invokes on the implementer.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface RefreshFinishedCallback {

    void onRefreshFinished();
}
