/*
 * One no-argument void method that an implementer provides and a caller triggers.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface DoneButtonCallback {

    void doneButtonCallback();

}
