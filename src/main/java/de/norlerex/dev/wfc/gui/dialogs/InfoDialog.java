/*
 * Builds a full-screen, non-cancelable dialog from the dialog_success layout with an icon, a
 * header and a body text, using the context from AppService. Subclasses choose the icon through
 * getViewResId. Each constructor turns resource ids into strings and calls init. init inflates the
 * view and wires two buttons: OK closes the dialog and calls successDialogCallback, and help
 * closes it and calls errorDialogCallback. show() opens the dialog and then stretches its window
 * to fill the screen.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlerex.R;
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback;
import de.norlerex.dev.wfc.other.Utils;
import de.norlerex.dev.wfc.services.AppService;

public abstract class InfoDialog {

    private Dialog dialog;

    public InfoDialog(String headerText, String subText, DialogTwoButtonsCallback errorDialogCallback) {
        init(headerText, subText, errorDialogCallback);
    }

    public InfoDialog(int headerText, String subText, DialogTwoButtonsCallback errorDialogCallback) {
        final Context context = AppService.getInstance().getContext();
        init(context.getString(headerText), subText, errorDialogCallback);
    }

    public InfoDialog(String headerText, int subText, DialogTwoButtonsCallback errorDialogCallback) {
        final Context context = AppService.getInstance().getContext();
        init(headerText, context.getString(subText), errorDialogCallback);
    }

    public InfoDialog(int headerText, int subText, DialogTwoButtonsCallback errorDialogCallback) {
        final Context context = AppService.getInstance().getContext();
        init(context.getString(headerText), context.getString(subText), errorDialogCallback);
    }

    /**
     * Invoked from init inside the superclass constructor, before any subclass field is
     * initialized, so implementations must not depend on such fields.
     */
    public abstract int getViewResId();

    @SuppressLint("InflateParams")
    public void init(String headerText, String subText, DialogTwoButtonsCallback errorDialogCallback) {
        final Context context = AppService.getInstance().getContext();
        dialog = new Dialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_success, null);

        (((ImageView) view.findViewById(R.id.img_info))).setImageResource(getViewResId());
        (((TextView) view.findViewById(R.id.tv_info_header))).setText(headerText);
        (((TextView) view.findViewById(R.id.tv_info_text))).setText(subText);

        view.findViewById(R.id.btn_info_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the callback sees this
                // dialog already closed.
                hide();
                errorDialogCallback.successDialogCallback();
            }
        });

        view.findViewById(R.id.btn_info_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                errorDialogCallback.errorDialogCallback();
            }
        });

        dialog.setContentView(view);
        // With cancel disabled, back presses and outside taps do nothing; only the two buttons
        // close the dialog.
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();

        // A null window is reported through Utils and the resize is skipped. Otherwise the window
        // is set to match the parent in both directions.
        Window window = Utils.checkForNullAndWarn(dialog.getWindow(), "DeviceListDialog#show", "Dialog konnte nicht korrekt geladen werden.");
        if(window != null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void hide() {
        dialog.dismiss();
    }
}
