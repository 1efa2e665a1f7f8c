package de.norlerex.dev.wfc.interfaces.callbacks;

/**
 * Callback to listen for progress changes inside RangeSeekBar
 */
public interface OnProgressChangedCallback {
    /**
     * Called while dragging with the current value; finished delivers the final values as an
     * array.
     */
    void onProgressChanged(int progress);

    void finished(int[] newValue);
}
