/*
 * Saves a downloaded order list through OrderDataService in the background, reports progress to an
 * optional ProgressDialog and to a DownloadNotification, then refreshes the order and done-order
 * adapters. The task is its own OnProgressChangedCallback: insertOrders reports progress through
 * onProgressChanged, which hands it to onProgressUpdate on the UI thread, and finished stores the
 * values later given to the notification. At the end, if the catalog downloader has stopped, the
 * task closes the dialog, finishes the notification and fires the refresh callback. If the
 * downloader is still running, the notification switches to the catalog download instead. In both
 * cases the downloader is told that saving is done.
 */
package de.norlerex.dev.wfc.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.DoneOrderAdapter;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.gui.notifications.DownloadNotification;
import de.norlerex.dev.wfc.interfaces.callbacks.OnProgressChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.RefreshFinishedCallback;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.other.CatalogDownloader;
import de.norlerex.dev.wfc.other.TaskResult;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.OrderService;

import java.text.NumberFormat;
import java.util.List;

public class SaveOrdersTask extends AsyncTask<Object, Integer, TaskResult> implements OnProgressChangedCallback {

        private static final String KEY_RESULT = "result";
        private static final String KEY_DONE_ORDERS = "done_orders";
        /**
         * ProgressDialog fills this format with the current progress and the maximum, which is
         * size.
         */
        private static final String PROGRESS_NUMBER_FORMAT = "%1d/%2d";
        private final ProgressDialog progressDialog;
        private final DownloadNotification downloadNotification;
        private final CatalogDownloader catalogDownloader;
        /**
         * The expected number of orders, used as the maximum for both the dialog and the
         * notification.
         */
        private final int size;
        /**
         * Set through finished() while insertOrders runs and null until then. It is handed to the
         * notification in onPostExecute.
         */
        private int[] values;

        /**
         * progressDialog may be null and is checked each time it is used. The notification and
         * downloader are used without checks, so they must be non-null.
         */
        public SaveOrdersTask(int size, DownloadNotification downloadNotification, CatalogDownloader catalogDownloader, ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
            this.size = size;
            this.downloadNotification = downloadNotification;
            this.catalogDownloader = catalogDownloader;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.setMessage(AppService.getInstance().getContext().getString(R.string.save_orders));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(size);
                progressDialog.setProgress(0);
                // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setProgressNumberFormat(PROGRESS_NUMBER_FORMAT);
                progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
            }

            downloadNotification.updateSaveProgress(size, 0);
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            // The list is changed in place by removeAll, so params[0] must be a modifiable List of
            // Order.
            List<Order> orders = (List<Order>) params[0];

            List<Order> async_orders = OrderDataService.INSTANCE.getAsyncOrders();
            // Orders already stored as async are taken out of the incoming list and passed to
            // insertOrders separately. For example, incoming A, B, C with async B leaves orders A,
            // C plus async B.
            orders.removeAll(async_orders);

            OrderDataService.INSTANCE.insertOrders(orders, async_orders, this);

            // Done orders are read after the insert, so they reflect the state just saved.
            List<Order> done_orders = OrderDataService.INSTANCE.getDoneOrders();

            return new TaskResult().put(KEY_RESULT, orders).put(KEY_DONE_ORDERS, done_orders);
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            OrderAdapter orderAdapter = OrderService.getInstance().getOrderAdapter();
            DoneOrderAdapter doneOrderAdapter = OrderService.getInstance().getDoneOrderAdapter();

            List<Order> orders = (List<Order>) result.get(KEY_RESULT);
            List<Order> done_orders = (List<Order>) result.get(KEY_DONE_ORDERS);
            // Done orders are removed from the main list so each one shows only in the done
            // adapter.
            orders.removeAll(done_orders);
            OrderDataService.INSTANCE.colorOrdersDelayed(orders);

            orderAdapter.updateDataSet(orders);
            doneOrderAdapter.clear();
            doneOrderAdapter.addOrders(done_orders);

            if (!catalogDownloader.isRunning()) {
                if (progressDialog != null) {
                    try {
                        // A failing dismiss is swallowed, so the notification and refresh callback
                        // still run.
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                downloadNotification.finish(size, values);
                RefreshFinishedCallback refreshFinishedCallback = OrderService.getInstance().getRefreshFinishedCallback();
                if (refreshFinishedCallback != null) refreshFinishedCallback.onRefreshFinished();
            } else {
                downloadNotification.showCatalogDownload(size, values);
            }

            // Runs on both branches, after the notification has been switched or finished.
            catalogDownloader.onSaveOrdersDone(downloadNotification);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progressDialog != null) progressDialog.setProgress(progress[0]);
            // The notification always receives progress, even when no dialog was supplied.
            downloadNotification.updateSaveProgress(size, progress[0]);
        }

        @Override
        public void onProgressChanged(int progress) {
            // insertOrders gets this task as its callback from doInBackground. publishProgress
            // routes each value to onProgressUpdate on the UI thread.
            publishProgress(progress);
        }

        @Override
        public void finished(int[] values) {
            this.values = values;
        }

}
