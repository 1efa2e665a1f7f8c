/*
 * A variant of InfoDialog whose four constructors cover every mix of title and message given as
 * text or as a string resource id. Each passes them, with the two-button callback, straight to the
 * parent.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import de.norlerex.R;
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback;

/**
 * Implementierung des Erfolgsdialogs, mit zwei Buttons.
 */
public class SuccessDialog extends InfoDialog {
    public SuccessDialog(String title, String message, DialogTwoButtonsCallback dialogTwoButtonsCallback) {
        super(title, message, dialogTwoButtonsCallback);
    }

    public SuccessDialog(int title, String message, DialogTwoButtonsCallback dialogTwoButtonsCallback) {
        super(title, message, dialogTwoButtonsCallback);
    }

    public SuccessDialog(String title, int message, DialogTwoButtonsCallback dialogTwoButtonsCallback) {
        super(title, message, dialogTwoButtonsCallback);
    }

    public SuccessDialog(int title, int message, DialogTwoButtonsCallback dialogTwoButtonsCallback) {
        super(title, message, dialogTwoButtonsCallback);
    }

    @Override
    public int getViewResId() {
        // The only override: it supplies the success check-circle drawable in place of the
        // parent's resource.
        return R.drawable.ic_check_circle_success_48dp;
    }
}
