/*
 * Asks the user to confirm logging out. On yes it writes an info log line and removes the saved
 * login through LoginService; on no it does nothing.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import de.norlerex.R;
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;

public class LogoutOnClickListener implements View.OnClickListener, DialogTwoButtonsCallback {

    private final Context context;

    public LogoutOnClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The dialog is not cancelable (the false argument). The yes lambda logs and removes the
        // saved login, and the no lambda does nothing; both return null.
        MessageServiceV2Kt.showDialog(this, (Activity) v.getContext(),  R.string.logout, R.string.logout_question, false, R.string.yes, R.string.no, (dialog, which) -> {
            WfcApplicationKt.infoLogJava(LogoutOnClickListener.this, "User loggt sich hiermit aus.");

            LoginService.getInstance().removeSavedLogin(context);

            return null;
        }, (dialog, which) -> null);
    }

    /**
     * Runs when this object is passed as the dialog callback, as RemoveLoginOnClickListener does.
     * Confirming then removes the saved login without writing the log line.
     */
    @Override
    public void successDialogCallback() {
        LoginService.getInstance().removeSavedLogin(context);
    }

    @Override
    public void errorDialogCallback() {
        //do nothing
    }
}
