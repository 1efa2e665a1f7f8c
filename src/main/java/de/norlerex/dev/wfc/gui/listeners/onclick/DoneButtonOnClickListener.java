/*
 * Passes each click on the attached view to doneButtonCallback() of the callback given at
 * construction; the listener adds no logic of its own.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.view.View;

import de.norlerex.dev.wfc.interfaces.callbacks.DoneButtonCallback;

public class DoneButtonOnClickListener implements View.OnClickListener {

    private final DoneButtonCallback doneButtonCallback;

    public DoneButtonOnClickListener(DoneButtonCallback doneButtonCallback) {
        this.doneButtonCallback = doneButtonCallback;
    }

    @Override
    public void onClick(View v) {
        doneButtonCallback.doneButtonCallback();
    }
}
