/*
 * Loads all orders and done orders from OrderDataService in the background while a loading dialog
 * is shown. On the UI thread it then replaces the order adapter's data and refills the done-order
 * adapter. After the adapters are updated, it initializes the sync queue and starts it only if a
 * sync is required, an internet connection exists and the user is logged in. No execute arguments
 * are read.
 */
package de.norlerex.dev.wfc.tasks;

import android.os.AsyncTask;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.other.TaskResult;
import de.norlerex.dev.wfc.services.ConnectivityCheckService;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.dev.wfc.services.SyncService;

import java.util.List;

public class LoadOrdersTask extends AsyncTask<Object, Integer, TaskResult> {

    private static final String KEY_SYNC_ORDERS = "sync_orders";
    private static final String KEY_ASYNC_ORDERS = "async_orders";
    private LoadingDialog loadingDialog;

    @Override
    protected void onPreExecute() {
        loadingDialog = new LoadingDialog();
        loadingDialog.show(R.string.loading_orders);
    }

    @Override
    protected TaskResult doInBackground(Object... params) {
        return new TaskResult()
                .put(KEY_SYNC_ORDERS, OrderDataService.INSTANCE.getAllOrders())
                .put(KEY_ASYNC_ORDERS, OrderDataService.INSTANCE.getDoneOrders());
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        // The dialog is hidden before the adapters are refreshed, so the lists update after the
        // loading indicator is gone.
        loadingDialog.hide();

        OrderService.getInstance().getOrderAdapter().updateDataSet((List<Order>) result.get(KEY_SYNC_ORDERS));
        // Clearing first makes the done list a replacement rather than an append to earlier
        // entries.
        OrderService.getInstance().getDoneOrderAdapter().clear();
        OrderService.getInstance().getDoneOrderAdapter().addOrders((List<Order>) result.get(KEY_ASYNC_ORDERS));

        SyncService.getInstance().initSyncQueue();

        // All three checks must pass for the queue to start. The callback given to startSyncQueue
        // does nothing with the orders it receives.
        if (SyncService.getInstance().isSyncRequired()) {
            if (ConnectivityCheckService.getInstance().hasInternetConnection()) {
                if (LoginService.getInstance().loggedIn())
                    SyncService.getInstance().startSyncQueue(orders -> {
                    });
            }
        }
    }
}
