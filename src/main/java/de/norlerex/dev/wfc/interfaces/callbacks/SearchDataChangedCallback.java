/*
 * One method that passes a boolean, isEmpty, to the implementer.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface SearchDataChangedCallback {

    void onSearchDataChanged(boolean isEmpty);
}
