/*
 * Variant of InfoDialog that shows a warning icon. Each constructor forwards the header and body,
 * given as text or string resource ids, together with the callback to the matching InfoDialog
 * constructor.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.content.Context;

import de.norlerex.R;
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback;

public class ErrorDialog extends InfoDialog {

    public ErrorDialog(Context context, String headerText, String subText, DialogTwoButtonsCallback errorDialogCallback) {
        super(headerText, subText, errorDialogCallback);
    }

    public ErrorDialog(Context context, int headerText, String subText, DialogTwoButtonsCallback errorDialogCallback) {
        super(headerText, subText, errorDialogCallback);
    }

    public ErrorDialog(Context context, String headerText, int subText, DialogTwoButtonsCallback errorDialogCallback) {
        super(headerText, subText, errorDialogCallback);
    }

    public ErrorDialog(Context context, int headerText, int subText, DialogTwoButtonsCallback errorDialogCallback) {
        super(headerText, subText, errorDialogCallback);
    }

    /**
     * Called from InfoDialog.init while the object is still being constructed, so it returns a
     * constant instead of reading instance fields.
     */
    @Override
    public int getViewResId() {
        return R.drawable.ic_warning_accent_48dp;
    }
}
