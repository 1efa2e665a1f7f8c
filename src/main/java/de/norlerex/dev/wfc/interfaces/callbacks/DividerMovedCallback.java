/*
 * One void method that passes a single float, named y, to the implementer.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface DividerMovedCallback {

    void onDividerMoveFinished(float y);
}
