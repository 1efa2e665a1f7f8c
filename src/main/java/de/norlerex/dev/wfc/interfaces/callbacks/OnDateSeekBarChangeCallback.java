package de.norlerex.dev.wfc.interfaces.callbacks;

/**
 * Generic interface to tell a fragment about seekbar changes
 */
@Deprecated
public interface OnDateSeekBarChangeCallback<T> {

    /**
     * Is called when any SeekBar is changed
     *
     * @param value1 represents seekBar1 entity
     * @param value2 represents seekBar2 entity
     */
    void onDateSeekBarValuesChanged(T value1, T value2);
}
