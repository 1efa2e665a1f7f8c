/*
 * Dismisses the dialog passed at construction when the attached view is clicked, so any view
 * inside a dialog can close it.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.app.Dialog;
import android.view.View;

public class DialogCloseOnClickListener implements View.OnClickListener {

    private final Dialog dialog;

    public DialogCloseOnClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
