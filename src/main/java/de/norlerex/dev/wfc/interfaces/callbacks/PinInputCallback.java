/*
 * One no-argument void method that an implementer supplies for the caller.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface PinInputCallback {

    void pinInputCallback();

}
