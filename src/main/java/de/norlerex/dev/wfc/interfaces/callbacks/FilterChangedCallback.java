/*
 * One method that passes a single boolean, isActive, to the implementer.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface FilterChangedCallback {

    void onFilterChanged(boolean isActive);

}
