/*
 * Two no-argument methods, and the implementer reacts to whichever one is invoked.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface PermissionRequestResultCallback {

    void onPermissionGranted();

    void onPermissionDenied();
}
