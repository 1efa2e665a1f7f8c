/*
 * One method that passes a single String, named pin, to the implementer.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface PinCallback {

    void pinCallback(String pin);

}
