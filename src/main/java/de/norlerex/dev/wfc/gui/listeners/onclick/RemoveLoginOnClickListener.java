/*
 * Keeps the logout listener's removal of the saved login but shows a different confirmation
 * dialog. It passes itself as the callback, so confirming runs the inherited
 * successDialogCallback.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.content.Context;
import android.view.View;

import de.norlerex.R;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;

public class RemoveLoginOnClickListener extends LogoutOnClickListener {

    public RemoveLoginOnClickListener(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v)  {
        MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.remove_login_header, R.string.remove_login_message, R.string.yes, R.string.no, this);
    }
}
