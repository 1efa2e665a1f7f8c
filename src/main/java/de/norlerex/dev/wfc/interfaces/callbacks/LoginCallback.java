/*
 * One no-argument void method for the implementer to supply.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface LoginCallback {

    void onLoginCallback();

}
