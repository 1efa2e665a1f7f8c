/*
 * Two no-argument methods, one for each outcome of the request.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface RequestCallback {

    void onRequestSuccesful();

    void onRequestFailed();

}
