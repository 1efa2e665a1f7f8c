/*
 * Shows a loading dialog, reads the catalog list from CatalogDataService on a background thread,
 * and returns it to the UI thread in one TaskResult together with the caller's connection flag and
 * callback. Callers must pass two arguments: params[0] is a Boolean connection flag and params[1]
 * is a TaskCallback. After the callback runs, a non-empty catalog list starts order
 * initialization. An empty list shows a login-failed dialog when the flag says connected, and a
 * no-connection dialog otherwise.
 */
package de.norlerex.dev.wfc.tasks;

import android.os.AsyncTask;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog;
import de.norlerex.dev.wfc.interfaces.callbacks.TaskCallback;
import de.norlerex.dev.wfc.other.TaskResult;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.CatalogDataService;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.List;

public class LoadCatalogsTask extends AsyncTask<Object, Integer, TaskResult> {

    /**
     * Public, so code that receives the TaskResult through its callback can read the catalog list
     * under the same key.
     */
    public static final String KEY_CATALOGS = "catalogs";
    private static final String KEY_CALLBACK = "callback";
    private static final String KEY_CONNECTED = "connected";
    private LoadingDialog loadingDialog;

    @Override
    protected void onPreExecute() {
        loadingDialog = new LoadingDialog();
        loadingDialog.show(R.string.loading_catalogs);
    }

    @Override
    protected TaskResult doInBackground(Object... params) {
        return new TaskResult()
                .put(KEY_CATALOGS, CatalogDataService.getInstance().getCatalogs())
                .put(KEY_CONNECTED, params[0])
                .put(KEY_CALLBACK, params[1]);
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        List catalogs = (List) result.get(KEY_CATALOGS);
        TaskCallback callback = (TaskCallback) result.get(KEY_CALLBACK);

        // The callback gets the whole TaskResult before orders are initialized or an error dialog
        // is shown.
        callback.onResult(result);

        if (catalogs.size() > 0) {
            OrderService.getInstance().initOrders();
        } else if ((Boolean) result.get(KEY_CONNECTED)) {
            MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.error_login_failed_header, R.string.error_login_failed_message);
        } else {
            MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.no_connection_title, R.string.no_connection_message);
        }

        // The loading dialog stays visible until the callback and the follow-up step have run.
        loadingDialog.hide();
    }
}
