/*
 * Adds a second no-argument method to the dialog callback, so an implementer handles two outcomes.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface DialogTwoButtonsCallback extends DialogButtonCallback {

    void errorDialogCallback();

}
