/*
 * Singleton that moves order data between the device and the server and feeds the shared list
 * adapters. init must run first: it builds the Gson instance with the model converters, a Retrofit
 * client with an auth interceptor, and the adapters and view pool, so every other member depends
 * on it. Downloads start in requestOrders or refreshOrders, which check connectivity and may first
 * drain the pending upload queue. They then fetch orders and pass the result to one shared
 * onResponse/onFailure pair, which records the sync time and hands the orders to SaveOrdersTask.
 * Uploads go through uploadOrder, whose failures are retried on a timer until the count runs out
 * and whose outcome reaches orderDataSyncCallback. The isDownloading flag, lastSync and
 * refreshFinishedCallback are state shared between these paths.
 */
package de.norlerex.dev.wfc.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bugfender.sdk.Bugfender;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.norlerex.R;
import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.adapters.DoneOrderAdapter;
import de.norlerex.dev.wfc.adapters.GroupingAdapter;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.converter.AddressTypeConverter;
import de.norlerex.dev.wfc.converter.BranchConverter;
import de.norlerex.dev.wfc.converter.CalendarConverter;
import de.norlerex.dev.wfc.converter.CheckListElementConverter;
import de.norlerex.dev.wfc.converter.ChecklistItemElementConverter;
import de.norlerex.dev.wfc.converter.DataTypeConverter;
import de.norlerex.dev.wfc.converter.InstallFaultConverter;
import de.norlerex.dev.wfc.converter.InstallReasonConverter;
import de.norlerex.dev.wfc.converter.InstallSystemInformationElementConverter;
import de.norlerex.dev.wfc.converter.InstallTypeConverter;
import de.norlerex.dev.wfc.converter.OptionConverter;
import de.norlerex.dev.wfc.converter.OrderTypeConverter;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.enums.DataType;
import de.norlerex.dev.wfc.gui.notifications.DownloadNotification;
import de.norlerex.dev.wfc.interfaces.callbacks.ICallback;
import de.norlerex.dev.wfc.interfaces.callbacks.IResultCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSyncCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.RefreshFinishedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.SyncTimestampChangedCallback;
import de.norlerex.dev.wfc.interfaces.retrofit.OrderInterface;
import de.norlerex.dev.wfc.kotlin.ExtensionsAndroidKt;
import de.norlerex.dev.wfc.kotlin.Workaround;
import de.norlerex.dev.wfc.managers.HttpErrorCodesManager;
import de.norlerex.dev.wfc.managers.SharedPrefsManager;
import de.norlerex.dev.wfc.model.Branch;
import de.norlerex.dev.wfc.model.ChecklistElement;
import de.norlerex.dev.wfc.model.ChecklistItemElement;
import de.norlerex.dev.wfc.model.FreeOrderTask;
import de.norlerex.dev.wfc.model.InstallFault;
import de.norlerex.dev.wfc.model.InstallReason;
import de.norlerex.dev.wfc.model.InstallSystemInformationElement;
import de.norlerex.dev.wfc.model.InstallType;
import de.norlerex.dev.wfc.model.Login;
import de.norlerex.dev.wfc.model.Option;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.OrderType;
import de.norlerex.dev.wfc.model.PoolOrder;
import de.norlerex.dev.wfc.model.SyncOptions;
import de.norlerex.dev.wfc.model.responses.FreeOrderTaskResponse;
import de.norlerex.dev.wfc.model.responses.OrdersResponse;
import de.norlerex.dev.wfc.other.AuthInterceptor;
import de.norlerex.dev.wfc.other.CatalogDownloader;
import de.norlerex.dev.wfc.other.TaskResult;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.runnables.DownloadTimer;
import de.norlerex.dev.wfc.runnables.OrderUploadRetryRunnable;
import de.norlerex.dev.wfc.settings.ConfigurationConverter;
import de.norlerex.dev.wfc.settings.model.Configuration;
import de.norlerex.dev.wfc.tasks.LoadOrdersTask;
import de.norlerex.dev.wfc.tasks.SaveOrdersTask;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OrderService {

    /**
     * Created in init and only handed out through getDownloadTimer; nothing in this class
     * schedules it.
     */
    private DownloadTimer downloadTimer;
    /**
     * Eager singleton with an empty constructor, so every field stays null until init is called.
     */
    private static final OrderService ourInstance = new OrderService();
    /**
     * Kept after init so non-200 replies can build a converter that parses the error body with the
     * same Gson setup.
     */
    private Retrofit retrofit;
    private OrderInterface orderInterface;
    private RecyclerView.RecycledViewPool poolOrders;
    private RecyclerView.RecycledViewPool poolDoneOrders;
    private OrderAdapter orderAdapter;
    private DoneOrderAdapter doneOrderAdapter;
    private GroupingAdapter groupingAdapter;
    /**
     * The same Gson feeds the Retrofit converter and getGson, so network payloads and anything
     * else using getGson share one set of type converters and null handling.
     */
    private Gson gson;
    /**
     * Set by refreshOrders or the setter and overwritten on each refresh; onResponse checks it for
     * null, but the failure and not-logged-in paths of refreshOrderDataSet call it directly.
     */
    private RefreshFinishedCallback refreshFinishedCallback;
    private SyncTimestampChangedCallback syncTimestampChangedCallback;
    /**
     * onOrderSyncFailed and onOrderSyncSuccess call this without a null check, so it must be set
     * before any upload completes.
     */
    private OrderDataSyncCallback orderDataSyncCallback;
    /**
     * Set when a download request is sent and cleared in onResponse or onFailure; on success it is
     * cleared once the follow-up work is started, not when saving ends.
     */
    private boolean isDownloading;

    /**
     * In-memory copy of the last successful download time in epoch milliseconds; 0 means not set
     * in this process, so getLastSync falls back to shared preferences.
     */
    private long lastSync;

    public static OrderService getInstance() {
        return ourInstance;
    }

    private OrderService() {

    }

    /**
     * Must run before any request method, because orderInterface, retrofit and gson are only
     * assigned here; calling it again replaces the adapters and client.
     */
    public void init(Context context) {
        isDownloading = false;
        poolOrders = new RecyclerView.RecycledViewPool();
        orderAdapter = new OrderAdapter(context, new ArrayList<>());

        doneOrderAdapter = new DoneOrderAdapter(new ArrayList<>());

        groupingAdapter = new GroupingAdapter(context);

        // serializeNulls writes null fields explicitly; Calendar uses a type hierarchy adapter so
        // subclasses such as GregorianCalendar also use CalendarConverter, while the other
        // converters match only their exact class.
        gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeHierarchyAdapter(Calendar.class, new CalendarConverter())
                .registerTypeAdapter(AddressType.class, new AddressTypeConverter())
                .registerTypeAdapter(OrderType.class, new OrderTypeConverter())
                .registerTypeAdapter(Branch.class, new BranchConverter())
                .registerTypeAdapter(InstallReason.class, new InstallReasonConverter())
                .registerTypeAdapter(InstallFault.class, new InstallFaultConverter())
                .registerTypeAdapter(InstallSystemInformationElement.class, new InstallSystemInformationElementConverter())
                .registerTypeAdapter(DataType.class, new DataTypeConverter())
                .registerTypeAdapter(Option.class, new OptionConverter())
                .registerTypeAdapter(InstallType.class, new InstallTypeConverter())
                .registerTypeAdapter(ChecklistElement.class, new CheckListElementConverter())
                .registerTypeAdapter(ChecklistItemElement.class, new ChecklistItemElementConverter())
                .registerTypeAdapter(Configuration.class, new ConfigurationConverter())
                .create();

        // The base URL is read once here, so a changed server address takes effect only after init
        // runs again. The 300-second read timeout leaves room for a large order list, and
        // AuthInterceptor is applied to every request.
        retrofit = new Retrofit.Builder()
                .baseUrl(WFC.getServerUrl(context))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(new OkHttpClient().newBuilder().addInterceptor(new AuthInterceptor()).readTimeout(300, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build())
                .build();

        orderInterface = retrofit.create(OrderInterface.class);
        this.downloadTimer = new DownloadTimer();
    }

    public DownloadTimer getDownloadTimer() {
        return downloadTimer;
    }

    /**
     * Downloads the full order list with a progress dialog shown by the caller. Success and
     * failure are routed to the shared onResponse/onFailure, with the dialog passed along so it
     * can be closed.
     */
    public void requestOrderDataSet(final Context context, final ProgressDialog progressDialog) {
        Bugfender.d(WfcApplicationKt.getTAG(this), "requestOrderDataSet");

        LoginService loginService = LoginService.getInstance();


        // Without a login the dialog is closed and onFailure runs with a null throwable and no
        // notification; that still logs and resets isDownloading.
        if (loginService.loggedIn()) {
            // The stock location request is fired on its own and is not awaited before the order
            // download starts.
            OrderServiceKt.INSTANCE.requestStockLocationsFullData(context, orderInterface);

            isDownloading = true;
            final DownloadNotification downloadNotification = new DownloadNotification();
            downloadNotification.start();

            Login login = loginService.getLoginSafe(context);
            String accessKey = login.getAccessKey();
            String secretKey = login.getSecretKey();

            // Retrofit on Android delivers these callbacks on the main thread, so the dialog and
            // toasts can be touched from them.
            orderInterface.getOrders(accessKey, secretKey).enqueue(new Callback<OrdersResponse>() {

                private void showToast(final Context context, final String message) {
                    final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    toast.show();
                }

                @Override
                public void onResponse(Call<OrdersResponse> call, final Response<OrdersResponse> response) {
                    // The shared handler runs first; the rest of this method only stores licences
                    // and logs, inside a try that swallows any exception so it cannot affect the
                    // handling already done.
                    OrderService.this.onResponse(response, context, downloadNotification, progressDialog);
                    try {
                        final OrdersResponse body = response.body();
                        // -1 marks a missing body in the log line; a null body then throws on
                        // getLicenses and the catch ends this block quietly.
                        final int size = body == null ? -1 : body.getOrders().size();

                        if (body.getLicenses() != null) {
                            Licencer.INSTANCE.storeLicence(context, body.getLicenses());
                        }
                        // The elapsed time comes from the raw OkHttp timestamps, for example sent
                        // at 1000 and received at 1850 gives "850ms".
                        final String message = size + " Aufträge abgefragt in " + (response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis()) + "ms";
                        Bugfender.d(WfcApplicationKt.getTAG(this), message);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFailure(Call<OrdersResponse> call, Throwable ex) {
                    OrderService.this.onFailure(ex, downloadNotification, context);
                    // The shared onFailure has no access to the dialog, so it is dismissed here
                    // after the notification is cancelled.
                    progressDialog.dismiss();
                }
            });
        } else {
            progressDialog.dismiss();
            onFailure(null, null, context);
        }
    }

    /**
     * Loads the locally stored orders in the background and returns the running task, so callers
     * can wait on or cancel it.
     */
    public AsyncTask<Object, Integer, TaskResult> initOrders() {
        return new LoadOrdersTask().execute();
    }

    public void requestOrders(final Context context, final ProgressDialog progressDialog) {
        Bugfender.d(WfcApplicationKt.getTAG(this), "requestOrders");
        progressDialog.setMessage(context.getString(R.string.downloading_orders2));
        progressDialog.show();

        // The local load starts regardless of connectivity and is not awaited, so the stored list
        // is available even when the device is offline.
        initOrders();

        final ConnectivityCheckService conCheck = ConnectivityCheckService.getInstance();
        if (conCheck.hasInternetConnection()) {
            // With pending uploads, the download waits until the sync queue finishes. The callback
            // receives the orders whose upload failed; the download still runs, and those order
            // numbers are then listed one per line in an error dialog.
            if (SyncService.getInstance().isSyncRequired()) {
                SyncService.getInstance().startSyncQueue(orderList -> {
                    OrderService.this.requestOrderDataSet(context, progressDialog);
                    if (orderList.size() > 0) {
                        final String orderListString;
                        final StringBuilder orderListBuilder = new StringBuilder();
                        for (Order order : orderList) {
                            orderListBuilder.append(order.getNo()).append("\n");
                        }
                        orderListString = orderListBuilder.toString();
                        MessageServiceV2Kt.showDialog(this,  AppService.getInstance().getActivty(), R.string.sync_error, context.getString(R.string.orders_sync_failed) + orderListString);
                    }
                });
            } else {
                requestOrderDataSet(context, progressDialog);
            }
        } else {
            // Offline, only the dialog is closed; whatever initOrders loads stays as the current
            // list.
            progressDialog.dismiss();
        }
    }

    /**
     * Same request as requestOrderDataSet but without a dialog. It uses the notification created
     * by refreshOrders and reports failures through refreshFinishedCallback, which must therefore
     * be set.
     */
    public void refreshOrderDataSet(final Context context, final DownloadNotification downloadNotification) {
        final LoginService loginService = LoginService.getInstance();
        if (loginService.loggedIn()) {
            OrderServiceKt.INSTANCE.requestStockLocationsFullData(context, orderInterface);

            isDownloading = true;
            final Login login = loginService.getLoginSafe(context);
            String accessKey = login.getAccessKey();
            String secretKey = login.getSecretKey();
            orderInterface.getOrders(accessKey, secretKey).enqueue(new Callback<OrdersResponse>() {

                private void showToast(final Context context, final String message) {
                    final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    toast.show();
                }

                @Override
                public void onResponse(Call<OrdersResponse> call, final Response<OrdersResponse> response) {
                    OrderService.this.onResponse(response, context, downloadNotification, null);

                    try {
                        final OrdersResponse body = response.body();
                        final int size = body == null ? -1 : body.getOrders().size();

                        if (body.getLicenses() != null) {
                            Licencer.INSTANCE.storeLicence(context, body.getLicenses());
                        }

                        final String message = size + " Aufträge abgefragt in " + (response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis()) + "ms";
                        Bugfender.d(WfcApplicationKt.getTAG(this), message);
                    } catch (Exception ex) {
                        // Unlike requestOrderDataSet, an exception while storing licences or
                        // logging is sent to the error log instead of being swallowed.
                        WfcApplicationKt.errorLogJava(this, ex);
                    }
                }

                @Override
                public void onFailure(Call<OrdersResponse> call, Throwable ex) {
                    // The refresh listener is told first, then the shared failure handler cancels
                    // the notification and resets isDownloading.
                    OrderService.this.refreshFinishedCallback.onRefreshFinished();
                    OrderService.this.onFailure(ex, downloadNotification, context);
                }
            });
        } else {
            this.refreshFinishedCallback.onRefreshFinished();
        }
    }

    /**
     * Entry point for manual or timer-driven refreshes. The callback is stored in the field, so
     * the shared response handler can reach it after the request returns.
     */
    public void refreshOrders(final Context context, final RefreshFinishedCallback refreshFinishedCallback) {
        final ConnectivityCheckService conCheck = ConnectivityCheckService.getInstance();
        if (conCheck.hasInternetConnection()) {
            Bugfender.d(WfcApplicationKt.getTAG(this), "Auftragsliste aktualisieren (Manuell oder Timer)");
            final DownloadNotification downloadNotification = new DownloadNotification();
            downloadNotification.start();
            this.refreshFinishedCallback = refreshFinishedCallback;
            final SyncService syncService = SyncService.getInstance();
            // When uploads are pending, this call sends them and reports failed order numbers but
            // does not download orders at all, unlike requestOrders, which downloads afterwards.
            if (syncService.isSyncRequired()) {
                Bugfender.w(WfcApplicationKt.getTAG(this), "Auftragsliste sollte aktualisiert werden, da es aber noch nicht synchronisierte Aufträge gibt, wird die Aktualisierung unterbunden und erst ein Upload versucht.");
                SyncService.getInstance().startSyncQueue(orderList -> {
                    if (orderList.size() > 0) {
                        final String orderListString;
                        final StringBuilder orderListBuilder = new StringBuilder();
                        for (Order order : orderList) {
                            orderListBuilder.append(order.getNo()).append("\n");
                        }
                        orderListString = orderListBuilder.toString();
                        MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.sync_error_header, context.getString(R.string.sync_error_message) + orderListString);
                    }
                });
            } else {
                refreshOrderDataSet(context, downloadNotification);
            }
        } else {
            // Offline, the callback is invoked at once so the caller learns the refresh has ended
            // without a request.
            refreshFinishedCallback.onRefreshFinished();
        }
    }

    /**
     * Only 200 counts as success; any other code, including other 2xx codes such as 204, takes the
     * error branch.
     */
    private void onResponse(final Response<OrdersResponse> response, final Context context, final DownloadNotification downloadNotification, final ProgressDialog progressDialog) {
        if (response.code() == 200) {
            // The sync timestamp is stored as soon as the list arrives, before the orders are
            // saved.
            setLastSync(context);
            final List<Order> newOrders = response.body().getOrders();

            // Die restlichen Downloads laufen erst im Callback
            OrderServiceKt.INSTANCE.requestRelevantProzKonPCsAndStore(context, (result) -> {
                final CatalogDownloader catalogDownloader = new CatalogDownloader();

                final CatalogService catalogService = CatalogService.getInstance();
                // The catalog download starts only when elements are missing, but the downloader
                // is handed to SaveOrdersTask in either case.
                if (catalogService.hasMissingElements()) catalogDownloader.startCatalogDownload();

                Bugfender.d(WfcApplicationKt.getTAG(this), "onResponse: code = " + response.code() + ", order count = " + newOrders.size());
                final SaveOrdersTask asyncTask = new SaveOrdersTask(newOrders.size(), downloadNotification, catalogDownloader, progressDialog);
                asyncTask.execute(newOrders);
                return null;
            });
        } else {
            if (progressDialog != null) progressDialog.dismiss();
            // refreshFinishedCallback kann null sein
            final RefreshFinishedCallback refreshTimerCallback = refreshFinishedCallback;
            if (refreshTimerCallback != null) {
                refreshTimerCallback.onRefreshFinished();
            } else {
                Bugfender.e(WfcApplicationKt.getTAG(this), "OrderService#onResponse - refreshFinishedCallback ist null. Server-Probleme?");
            }

            try {
                Converter<ResponseBody, de.norlerex.dev.wfc.model.Response> errorConverter =
                        retrofit.responseBodyConverter(de.norlerex.dev.wfc.model.Response.class, de.norlerex.dev.wfc.model.Response.class.getAnnotations());
                // The error body is parsed into the app's Response model using the same Gson
                // converter. If the body is not JSON or has no status, the catch shows a generic
                // message instead.
                de.norlerex.dev.wfc.model.Response error = errorConverter.convert(response.errorBody());
                Bugfender.w(WfcApplicationKt.getTAG(this), "onResponse: code = " + response.code() + ", error = " + error.getStatus().getMessage());
                if (response.code() == 404) {
                    MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.no_orders, error.getStatus().getMessage());
                } else {
                    MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.error, error.getStatus().getMessage());
                }
            } catch (IOException | RuntimeException ex) {
                MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.error, "Fehler beim aktualisieren der Auftragsliste. -> " + ex.getMessage());
            }
        }
        // Reached on both branches; on 200 this happens while the follow-up download and
        // SaveOrdersTask are still running.
        isDownloading = false;
    }

    /**
     * ex may be null and downloadNotification may be null when this is called for a missing login.
     */
    private void onFailure(final Throwable ex, final DownloadNotification downloadNotification, final Context context) {

        if (downloadNotification != null)
            downloadNotification.cancel();


        // get whole stack trace
        String trace = Log.getStackTraceString(ex);

        if (ex != null && ex.getMessage() != null) {
            // Non-SSL errors with a message show the full stack trace as a long toast, posted to
            // the UI thread with the application context; SSL errors show no toast and log only
            // their message.
            if (!(ex instanceof SSLException)) {
                ExtensionsAndroidKt.runOnUiThread(() -> {
                    // build and show a toast for the user
                    try {
                        if (context != null) {
                            Context clone = context.getApplicationContext();

                            Toast toast = Toast.makeText(clone, Log.getStackTraceString(ex), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } catch (Exception ex1) {
                    }
                });

            } else {
                trace = ex.getMessage();
            }
        }
        else {
            Bugfender.e("OrderService", "WTF das Throwable ist null? Wie kann denn das jetzt sein???!?");
        }


        // SocketException logs only its message; everything else logs trace, which is the stack
        // trace, the SSL message, or "" for a null throwable.
        if (ex instanceof SocketException)
            Bugfender.w(WfcApplicationKt.getTAG(this), "onFailure OrderService, ex= " + ex.getMessage());
        else Bugfender.w(WfcApplicationKt.getTAG(this), "onFailure OrderService, ex= " + trace);


        isDownloading = false;
    }

    public OrderAdapter getOrderAdapter() {
        return orderAdapter;
    }

    public Gson getGson() {
        return gson;
    }

    public GroupingAdapter getGroupingAdapter() {
        return groupingAdapter;
    }

    public RecyclerView.RecycledViewPool getPoolOrders() {
        return poolOrders;
    }

    public RecyclerView.RecycledViewPool getPoolDoneOrders() {
        return poolDoneOrders;
    }

    /**
     * Prefers the in-memory value; after a process restart lastSync is 0, so the stored timestamp
     * is read instead.
     */
    public long getLastSync(final Context context) {
        long syncTimestamp;

        if (lastSync != 0) {
            syncTimestamp = lastSync;
        } else {
            syncTimestamp = new SharedPrefsManager(context).readSyncTimestamp();
        }

        return syncTimestamp;
    }

    /**
     * Updates the cache, persists the value and notifies the listener with the same millisecond
     * timestamp, so all three agree.
     */
    private void setLastSync(final Context context) {
        lastSync = System.currentTimeMillis();
        new SharedPrefsManager(context).saveSyncTimestamp(lastSync);
        if (syncTimestampChangedCallback != null)
            syncTimestampChangedCallback.onSyncTimestampChanged(lastSync);
    }

    public void setSyncTimestampChangedCallback(SyncTimestampChangedCallback syncTimestampChangedCallback) {
        this.syncTimestampChangedCallback = syncTimestampChangedCallback;
    }

    public void setOrderDataSyncCallback(final OrderDataSyncCallback orderDataSyncCallback) {
        this.orderDataSyncCallback = orderDataSyncCallback;
    }

    /**
     * retryCount is the number of retries still allowed. An active upload block, a server
     * rejection or an unreadable error body reports failure at once with 0, skipping retries.
     * Being offline, not logged in or a transport failure keep the current count, so those
     * failures are retried.
     */
    public void uploadOrder(final Order order, final int retryCount, final SyncOptions syncOptions) {

        if (!HttpErrorCodesManager.INSTANCE.isUploadBlocked()) {
            Bugfender.i(WfcApplicationKt.getTAG(this), "OrderService#uploadOrder - retryCount = " + retryCount + "; order = " + createOrderStringForLog(order));
            final ConnectivityCheckService conCheck = ConnectivityCheckService.getInstance();
            if (conCheck.hasInternetConnection()) {
                final LoginService loginService = LoginService.getInstance();
                if (loginService.loggedIn()) {
                    // Runs before the call is built, so anything it changes on the order is part
                    // of the serialized request body.
                    Workaround.INSTANCE.runRequiredWorkaroundsBevoreUpload(order);
                    final Login login = loginService.getLogin();
                    orderInterface.sendOrders("application/json", login.getAccessKey(), login.getSecretKey(), order.getId(), order).enqueue(new Callback<de.norlerex.dev.wfc.model.Response>() {
                        @Override
                        public void onResponse(Call<de.norlerex.dev.wfc.model.Response> call, Response<de.norlerex.dev.wfc.model.Response> response) {

                            final int code = response.code();
                            // Every status code is recorded, 200 included, before it is evaluated.
                            HttpErrorCodesManager.INSTANCE.addHttpErrorCode(code);
                            if (code != 200) {
                                Bugfender.w(WfcApplicationKt.getTAG(this), "OrderService#uploadOrder:onResponse: order number = " +
                                        order.getNo() + ", code = " + code);
                                try {
                                    Converter<ResponseBody, de.norlerex.dev.wfc.model.Response> errorConverter =
                                            retrofit.responseBodyConverter(de.norlerex.dev.wfc.model.Response.class, de.norlerex.dev.wfc.model.Response.class.getAnnotations());
                                    de.norlerex.dev.wfc.model.Response error = errorConverter.convert(response.errorBody());

                                    // A 404 is reported as success, so the order is treated as
                                    // synced and not queued again.
                                    if (code == 404) {
                                        onOrderSyncSuccess(order, syncOptions);
                                    } else {
                                        // Failure is reported with a count of 0, so a rejected
                                        // upload is never retried; the dialog shows the server's
                                        // status message.
                                        onOrderSyncFailed(order, 0, syncOptions);
                                        MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.sync_error, error.getStatus().getMessage());
                                    }
                                } catch (IOException | JsonParseException e) {
                                    // A body that cannot be read or parsed is also reported
                                    // without retries, with a generic dialog instead of the server
                                    // text.
                                    Bugfender.e(WfcApplicationKt.getTAG(this), "OrderService#uploadOrder:onResponse order number = " +
                                            order.getNo() + "\nEX=" + e.getMessage());
                                    onOrderSyncFailed(order, 0, syncOptions);
                                    MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.error, R.string.unknown_exception);
                                }
                            } else {
                                onOrderSyncSuccess(order, syncOptions);
                            }
                        }

                        @Override
                        public void onFailure(Call<de.norlerex.dev.wfc.model.Response> call, Throwable t) {
                            String exMsg = t.getMessage();
                            String errorMessage = null;
                            if (exMsg != null) {
                                // A message containing "failed to connect", in any case, is
                                // reduced to a short note; otherwise the request and message are
                                // logged. A null message leaves errorMessage null, which is logged
                                // as "null".
                                if (exMsg.toLowerCase().contains("failed to connect")) {
                                    errorMessage = "Keine Verbindung zum Server Möglich.";
                                } else {
                                    errorMessage = "Request: " + call.request() + "\nEX=" + exMsg;
                                }
                            }
                            Bugfender.w(WfcApplicationKt.getTAG(this), "OrderService#uploadOrder:onFailure - order number = " +
                                    order.getNo() + "; " + errorMessage);
                            // Transport failures keep the caller's retryCount, so they go through
                            // the delayed retry path.
                            onOrderSyncFailed(order, retryCount, syncOptions);
                        }
                    });
                } else {
                    onOrderSyncFailed(order, retryCount, syncOptions);
                }
            } else {
                onOrderSyncFailed(order, retryCount, syncOptions);
            }
        } else {
            Bugfender.i(WfcApplicationKt.getTAG(this), "UPLOAD AUFTRAG geblockt, da derzeit Upload-Sperre aktiv (" + order.getNo() + ")");

            // Ohne weitere Versuche sofort als fehlgeschlagen melden
            onOrderSyncFailed(order, 0, syncOptions);
        }
    }


    /**
     * Builds a log line for an order. Each device adds one entry per code, so a device with two
     * codes appears twice and one without codes not at all. Any exception is caught and its stack
     * trace appended, so logging never stops an upload.
     */
    private String createOrderStringForLog(final Order order) {
        final StringBuilder stringBuilder = new StringBuilder();
        try {
            stringBuilder.append("No = ").append(order.getNo()).append("; ");
            stringBuilder.append("Id = ").append(order.getId()).append("; ");
            stringBuilder.append("StartMontagedatum = ").append(order.getDateString()).append("; ");
            stringBuilder.append("device.code: ");
            order.getDevices().forEach(it -> {
                it.getCodes().forEach(it2 -> {
                    stringBuilder.append("DeviceId = ").append(it.getId()).append(" - DeviceNo = ").append(it.getNo()).append("; ");
                });
            });
            // The note is written only when there are no devices, not when devices exist but have
            // no codes.
            if (order.getDevices().isEmpty()) {
                stringBuilder.append("No device codes");
            }
        } catch (Exception ex) {
            stringBuilder.append(Log.getStackTraceString(ex));
        }

        return stringBuilder.toString();
    }

    /**
     * Starts an upload with the retry budget from the current settings.
     */
    public void uploadOrder(final Order order, final SyncOptions syncOptions) {
        uploadOrder(order, SettingsService.INSTANCE.getSettings().getOrderRetryCounter(), syncOptions);
    }

    /**
     * With retries left, the retry runnable is posted after 2000 ms carrying one fewer retry; at 0
     * the final failure goes to orderDataSyncCallback. new Handler() binds to the calling thread's
     * Looper, so this must run on a thread that has one.
     */
    private void onOrderSyncFailed(final Order order, final int retryCount, final SyncOptions syncOptions) {
        if (retryCount > 0) {
            new Handler().postDelayed(new OrderUploadRetryRunnable(order, retryCount - 1, syncOptions), 2000);
        } else {
            orderDataSyncCallback.onOrderDataSyncFailed(order, syncOptions);
        }
    }

    private void onOrderSyncSuccess(final Order order, final SyncOptions syncOptions) {
        orderDataSyncCallback.onOrderDataSyncSuccess(order, syncOptions);
    }

    public DoneOrderAdapter getDoneOrderAdapter() {
        return doneOrderAdapter;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public RefreshFinishedCallback getRefreshFinishedCallback() {
        return refreshFinishedCallback;
    }

    public void setRefreshFinishedCallback(RefreshFinishedCallback refreshFinishedCallback) {
        this.refreshFinishedCallback = refreshFinishedCallback;
    }

    /**
     * Sends a free task and reports its server id through callback. Local failures and transport
     * errors report code -1, and HTTP errors report the status code.
     */
    public void uploadFreeOrderTask(final FreeOrderTask freeOrderTask, final ICallback<Long, Void> callback) {
        Bugfender.w(WfcApplicationKt.getTAG(this), "OrderService#uploadFreeOrderTask - order = " + freeOrderTask.toString());
        final ConnectivityCheckService conCheck = ConnectivityCheckService.getInstance();
        if (conCheck.hasInternetConnection()) {
            final LoginService loginService = LoginService.getInstance();
            if (loginService.loggedIn()) {
                final Login login = loginService.getLogin();

                final Call<FreeOrderTaskResponse> response;

                // Both the order id and the order number must be set to attach the task to an
                // order; if either is null, the order-less endpoint is used.
                if (freeOrderTask.getOrderId() == null || freeOrderTask.getOrderNo() == null) {
                    response = orderInterface.sendFreeOrderTaskWithoutOrder("application/json", login.getAccessKey(), login.getSecretKey(), freeOrderTask);
                } else response = orderInterface.sendFreeOrderTask("application/json", login.getAccessKey(), login.getSecretKey(), freeOrderTask.getOrderId(), freeOrderTask);

                response.enqueue(new Callback<FreeOrderTaskResponse>() {
                    @Override
                    public void onResponse(Call<FreeOrderTaskResponse> call, Response<FreeOrderTaskResponse> response) {
                        final int code = response.code();
                        Bugfender.w(WfcApplicationKt.getTAG(this), "OrderService#uploadFreeOrderTask:onResponse: freeOrderTaskId = " +
                                freeOrderTask.getInternalId() + ", code = " + code);
                        if (code != 200) {
                            try {
                                Converter<ResponseBody, de.norlerex.dev.wfc.model.Response> errorConverter =
                                        retrofit.responseBodyConverter(de.norlerex.dev.wfc.model.Response.class, de.norlerex.dev.wfc.model.Response.class.getAnnotations());
                                de.norlerex.dev.wfc.model.Response error = errorConverter.convert(response.errorBody());
                                // Both branches report the server message; only codes other than
                                // 404 also show a dialog.
                                if (code == 404) {
                                    callback.onError(null, error.getStatus().getMessage(), code);
                                } else {
                                    callback.onError(null, error.getStatus().getMessage(), code);
                                    MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.sync_error, error.getStatus().getMessage());
                                }
                            } catch (IOException | RuntimeException e) {
                                Bugfender.e(WfcApplicationKt.getTAG(this), "OrderService#uploadFreeOrderTask:onResponse freeOrderTaskId (internal) = " +
                                        freeOrderTask.getInternalId() + ", Statuscode = " + code + "\nEX=" + e.getMessage());
                                MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.error, R.string.unknown_exception);
                                callback.onError(null, "Fehler beim Lesen der Fehlernachricht", code);
                            }
                        } else {
                            // The id is taken from taskId first, then from the nested task; if
                            // both are missing, the upload is reported as an error even though the
                            // status was 200.
                            final Long serverId;
                            if (response.body().getTaskId() != null) {
                                serverId = response.body().getTaskId();
                            } else if (response.body().getTask() != null) {
                                serverId = response.body().getTask().getId();
                            } else {
                                callback.onError(null, "Keine Task-ID vom Server erhalten.", code);
                                return;
                            }
                            callback.onSuccess(serverId);
                        }
                    }

                    @Override
                    public void onFailure(Call<FreeOrderTaskResponse> call, Throwable t) {
                        Bugfender.e(WfcApplicationKt.getTAG(this), "OrderService#uploadFreeOrderTask:onFailure - freeOrderTaskId = " +
                                freeOrderTask.getInternalId() + "\nEX=" + t.getMessage());
                        callback.onError(null, Log.getStackTraceString(t), -1);
                    }
                });
            } else {
                callback.onError(null, "User not logged in", -1);
            }
        } else {
            callback.onError(null, "No internet connection", -1);
        }
    }

    /**
     * Uploads one file for a free task and blocks on call.execute, so it must run off the main
     * thread. It returns true on a successful response or when the file no longer exists, and
     * false when not logged in or when the request throws.
     */
    public boolean uploadFreeOrderTaskFilesSync(final File file, final long freeOrderTaskServerId, String orderId) {
        final LoginService loginService = LoginService.getInstance();
        if (loginService.loggedIn()) {
            if (file.exists()) {
                String fileType = ImageService.getInstance().getMimeType(Uri.fromFile(file));
                if (fileType == null) {
                    // An unknown MIME type falls back to a wildcard so the part still has a media
                    // type.
                    fileType = "*/*";
                }

                final String fileName = file.getName();
                final RequestBody name = RequestBody.create(MultipartBody.FORM, fileName);

                RequestBody requestFile = RequestBody.create(MediaType.parse(fileType), file);
                MultipartBody.Part body = MultipartBody.Part.createFormData("document", fileName, requestFile);

                // The part after the last dot; with no dot, lastIndexOf gives -1 and the whole
                // name is used, so "photo.jpg" gives "jpg" and "README" gives "README".
                String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                RequestBody extensionPart = RequestBody.create(MultipartBody.FORM, extension);

                final Login login = loginService.getLogin();
                final Call<ResponseBody> call;

                // A null orderId uploads to the task alone; otherwise the document is bound to
                // both the order and the task.
                if (orderId == null) {
                    call = orderInterface.addDocumentWithoutOrder(login.getAccessKey(), login.getSecretKey(), freeOrderTaskServerId, name, body, extensionPart);
                } else {
                    call = orderInterface.addDocument(login.getAccessKey(), login.getSecretKey(), orderId, freeOrderTaskServerId, name, body, extensionPart);
                }

                Bugfender.w(WfcApplicationKt.getTAG(this), "OrderService#uploadFreeOrderTaskFilesSync - filename = " +
                        fileName + ", imageUploadId (Aufgabe ID) = " + freeOrderTaskServerId);

                try {
                    final retrofit2.Response response = call.execute();
                    final String message = "OrderService#uploadFreeOrderTaskFilesSync - onResponse: filename = " +
                            fileName + ", imageUploadId (Aufgabe ID) = " + freeOrderTaskServerId + ", code = " + response.code() + ", response succeded = " + response.isSuccessful();
                    Bugfender.i(WfcApplicationKt.getTAG(this), message);
                    return response.isSuccessful();
                } catch (Exception ex) {
                    Bugfender.e(WfcApplicationKt.getTAG(this), "OrderService#uploadFreeOrderTaskFilesSync \nEX=" + ex.getMessage());
                }
            } else {
                Bugfender.e(WfcApplicationKt.getTAG(this), "ImageService#uploadImage - File not found at " + file.getAbsolutePath() + "; Evtl. wurde die Datei bereits vorher hochgeladen.");
                // A missing file counts as success, so a caller iterating pending files moves past
                // one that is already gone.
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Sends the color through the shared Retrofit interface; the result is not reported back to
     * the caller.
     */
    public void sendOrderColor(int color, String orderId) {
        OrderServiceKt.INSTANCE.sendOrderColor(orderInterface, color, orderId);
    }

    /**
     * Wraps the order in a PoolOrder and adapts the two lambdas; they return null to satisfy the
     * Unit return type, and success is always reported as true.
     */
    public void assumePoolOrders(Order poolOrder, IResultCallback<Boolean, String> callback) {
        OrderServiceKt.INSTANCE.assumePoolOrders(new PoolOrder(poolOrder), orderInterface, (result) -> {
            callback.onSuccess(true);
            return null;
        }, (ex) -> {
            callback.onError(ex);
            return null;
        });
    }
}
