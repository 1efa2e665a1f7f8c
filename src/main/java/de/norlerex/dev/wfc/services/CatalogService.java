/*
 * Keeps the app's in-memory list of catalogs and fills it either from the server through Retrofit
 * or from the local database. init must run first, because it builds the Retrofit client and the
 * service interface that both requestCatalogs variants use. A successful download replaces the
 * list and persists it with CatalogDataService.insertOrUpdate. In the Activity variant it then
 * hands control on to OrderService. Failures show a dialog, and a network failure in the Activity
 * variant falls back to the stored catalogs. Other code reads the shared list through
 * getCatalogByType.
 */
package de.norlerex.dev.wfc.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.bugfender.sdk.Bugfender;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.norlerex.R;
import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.converter.CalendarConverter;
import de.norlerex.dev.wfc.converter.CatalogTypeConverter;
import de.norlerex.dev.wfc.converter.DataTypeConverter;
import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.enums.DataType;
import de.norlerex.dev.wfc.interfaces.callbacks.RequestCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.TaskCallback;
import de.norlerex.dev.wfc.interfaces.retrofit.CatalogInterface;
import de.norlerex.dev.wfc.model.Catalog;
import de.norlerex.dev.wfc.model.Login;
import de.norlerex.dev.wfc.model.responses.CatalogsResponse;
import de.norlerex.dev.wfc.other.AuthInterceptor;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.tasks.LoadCatalogsTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Service zur Verwaltung der Kataloge
 */
public class CatalogService {

    /**
     * Name given to the placeholder that getCatalogByType returns when no catalog of the requested
     * type is loaded; callers can compare against it to detect the gap.
     */
    public static final String MISSING_CATALOG = "Missing Catalog";

    /**
     * Eager singleton; the constructor only creates the empty list, so all network setup waits for
     * init.
     */
    private static final CatalogService ourInstance = new CatalogService();

    /**
     * Retrofit Client
     */
    private Retrofit retrofit;
    /**
     * Retrofit Service Interface
     */
    private CatalogInterface catalogInterface;

    /**
     * Shared list that every load path writes into and getCatalogByType reads. Because it is
     * final, loads clear and refill it instead of replacing the reference.
     */
    private final List<Catalog> catalogs;
    private boolean missingElements;

    public static CatalogService getInstance() {
        return ourInstance;
    }

    private CatalogService() {
        this.catalogs = new ArrayList<>();
    }

    /**
     * Initialisiert den Retrofit Client und den Service für die Kataloge
     *
     * @param ctx Context
     */
    public void init(Context ctx) {
        // Running init again also clears the missing-elements flag and replaces the Retrofit
        // client, so a changed server URL takes effect for later requests.
        this.missingElements = false;
        // Adds the DataType adapter to the two used for storage, so response fields of that type
        // can be parsed.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Calendar.class, new CalendarConverter())
                .registerTypeAdapter(CatalogType.class, new CatalogTypeConverter())
                .registerTypeAdapter(DataType.class, new DataTypeConverter())
                .create();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(WFC.getServerUrl(ctx))
                .addConverterFactory(GsonConverterFactory.create(gson));

        // Every request passes through AuthInterceptor, and the read timeout allows the server up
        // to 300 seconds to answer.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(new AuthInterceptor())
                .readTimeout(300, TimeUnit.SECONDS)
                .build();

        this.retrofit = builder.client(client).build();
        this.catalogInterface = retrofit.create(CatalogInterface.class);
    }

    /**
     * Requestet die Kataloge vom Server
     *
     * @param activity Activity
     */
    public void requestCatalogs(Activity activity) {
        // Without a connection or a login no request is made, and the list is filled from the
        // database with errorOccured false.
        if (ConnectivityCheckService.getInstance().hasInternetConnection()) {
            LoginService loginService = LoginService.getInstance();
            if (loginService.loggedIn()) {
                // Modal, non-cancelable spinner with the number and percent labels hidden. It is
                // dismissed here on errors or when orders need no new download; otherwise it is
                // passed to OrderService.requestOrders.
                ProgressDialog progress = new ProgressDialog(activity);
                progress.setMessage(activity.getString(R.string.downloading_catalogs2));
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.setProgressPercentFormat(null);
                progress.setProgressNumberFormat(null);
                progress.show();


                Login login = loginService.getLoginSafe(activity);
                Call<CatalogsResponse> call;

                call = this.catalogInterface.getCatalogs(
                        login.getAccessKey(),
                        login.getSecretKey());

                Bugfender.d(WfcApplicationKt.getTAG(this), "requestCatalogs");

                call.enqueue(new Callback<CatalogsResponse>() {
                    @Override
                    public void onResponse(Call<CatalogsResponse> call, Response<CatalogsResponse> response) {
                        try {
                            // Logging only. When the response has no parsed body the size lookup
                            // throws, and the exception is caught here so the handler still runs.
                            int catalogCount = response.body().getCatalogs().size();
                            Bugfender.d(WfcApplicationKt.getTAG(this), "requestCatalogs: onResponse: code = " + response.code() + ", catalog count = " + catalogCount);
                        } catch (Exception ex) {
                            Bugfender.e(WfcApplicationKt.getTAG(this), "requestCatalogs: onResponse (catalog counter did not work), ex=" + ex);
                        }
                        // Any status other than 200, including other 2xx codes, is handled as an
                        // error.
                        if (response.code() == 200) {
                            // Kataloge erhalten und speichern
                            catalogs.clear();
                            // The list is replaced before persisting, so insertOrUpdate writes
                            // exactly the catalogs delivered by this response.
                            catalogs.addAll(response.body().getCatalogs());
                            CatalogDataService.getInstance().insertOrUpdate(catalogs);

                            // Orders are downloaded again when none are shown yet or the last sync
                            // is older than the download interval; otherwise the local orders are
                            // reinitialised. Example: a sync 10 minutes ago gives a difference of
                            // 600000 ms, which is handled locally only if the interval is at least
                            // 600000.
                            if (OrderService.getInstance().getOrderAdapter().getItemCount() != 0) {
                                long lastSync = OrderService.getInstance().getLastSync(AppService.getInstance().getContext());
                                long differenceToLastSync = System.currentTimeMillis() - lastSync;
                                if (differenceToLastSync <= SettingsService.INSTANCE.getSettings().getDownloadInterval()) {
                                    OrderService.getInstance().initOrders();
                                    progress.dismiss();
                                } else {
                                    OrderService.getInstance().requestOrders(activity, progress);
                                }
                            } else {
                                OrderService.getInstance().requestOrders(activity, progress);
                            }

                        } else {

                            try {
                                // Parses the error body into the app's Response model with the
                                // same Gson converter that Retrofit uses for successful responses.
                                Converter<ResponseBody, de.norlerex.dev.wfc.model.Response> errorConverter = retrofit.responseBodyConverter(de.norlerex.dev.wfc.model.Response.class, de.norlerex.dev.wfc.model.Response.class.getAnnotations());
                                de.norlerex.dev.wfc.model.Response result = errorConverter.convert(response.errorBody());
                                // A 404 gets the no-catalogs title and every other status the
                                // generic error title, both showing the server's status message.
                                if (response.code() == 404) {
                                    MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.no_catalogs, result.getStatus().getMessage());
                                } else {
                                    MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.error, result.getStatus().getMessage());
                                }
                            } catch (IOException | RuntimeException e) {
                                // Reached when the error body cannot be converted or a null result
                                // or status makes the message lookup throw.
                                Bugfender.e(WfcApplicationKt.getTAG(this), "requestCatalogs - onResponse, ex=" + e);
                                MessageServiceV2Kt.showDialog(this, activity, R.string.error, R.string.unknown_exception);
                            }
                            // The in-memory list is left unchanged on this path; nothing is loaded
                            // from the database.
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<CatalogsResponse> call, Throwable t) {
                        // Handles network-level failures such as timeouts. The dialog shows the
                        // exception message when one exists.
                        Bugfender.w(WfcApplicationKt.getTAG(this), "requestCatalogs: onFailure, ex=" + t);
                        if (t != null && t.getMessage() != null) {
                            MessageServiceV2Kt.showDialog(this, activity, R.string.error, t.getMessage());
                        } else {
                            MessageServiceV2Kt.showDialog(this, activity, R.string.error, R.string.unknown_exception);
                        }
                        // Falls back to the stored catalogs and passes true to mark that the
                        // request failed.
                        getCatalogsFromDB(true);
                        progress.dismiss();
                    }
                });
            } else {
                // kein Login -> nur Kataloge aus der DB
                getCatalogsFromDB(false);
            }
        } else {
            // keine Internetverbindung -> nur Kataloge aus der DB
            getCatalogsFromDB(false);
        }
    }

    /**
     * Variant without a progress dialog that reports through requestCallback. It reports success
     * only after a 200 response has been stored and failure on every other branch, including no
     * connection or no login. No branch of this variant loads from the database.
     */
    public void requestCatalogs(RequestCallback requestCallback) {
        if (ConnectivityCheckService.getInstance().hasInternetConnection()) {
            LoginService loginService = LoginService.getInstance();
            if (loginService.loggedIn()) {
                Login login = loginService.getLogin();

                Call<CatalogsResponse> call;

                call = this.catalogInterface.getCatalogs(
                        login.getAccessKey(),
                        login.getSecretKey());

                Bugfender.d(WfcApplicationKt.getTAG(this), "requestCatalogs: load missing");

                call.enqueue(new Callback<CatalogsResponse>() {
                    @Override
                    public void onResponse(Call<CatalogsResponse> call, Response<CatalogsResponse> response) {
                        try {
                            // Same guarded count logging as the Activity variant; a missing body
                            // only produces an error log.
                            int catalogCount = response.body().getCatalogs().size();
                            Bugfender.d(WfcApplicationKt.getTAG(this), "requestCatalogs (missing): onResponse: code = " + response.code() + ", catalog count = " + catalogCount);
                        } catch (Exception ex) {
                            Bugfender.e(WfcApplicationKt.getTAG(this), "requestCatalogs (missing): onResponse (catalog counter did not work), ex=" + ex);
                        }

                        if (response.code() == 200) {
                            // Kataloge erhalten und speichern
                            catalogs.clear();
                            catalogs.addAll(response.body().getCatalogs());
                            CatalogDataService.getInstance().insertOrUpdate(catalogs);
                            // Called after insertOrUpdate has finished, so the new catalogs are
                            // already in the list and the database.
                            requestCallback.onRequestSuccesful();
                        } else {
                            try {
                                Converter<ResponseBody, de.norlerex.dev.wfc.model.Response> errorConverter = retrofit.responseBodyConverter(de.norlerex.dev.wfc.model.Response.class, de.norlerex.dev.wfc.model.Response.class.getAnnotations());
                                de.norlerex.dev.wfc.model.Response result = errorConverter.convert(response.errorBody());
                                if (response.code() == 404) {
                                    MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.no_catalogs, result.getStatus().getMessage());
                                } else {
                                    MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.error, result.getStatus().getMessage());
                                }
                            } catch (IOException | RuntimeException e) {
                                // Because no Activity is passed in, dialogs in this variant go to
                                // AppService's current activity.
                                MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.error, R.string.unknown_exception);
                            }
                            requestCallback.onRequestFailed();
                        }
                    }

                    @Override
                    public void onFailure(Call<CatalogsResponse> call, Throwable t) {
                        Bugfender.w(WfcApplicationKt.getTAG(this), "requestCatalogs (missing): onFailure, ex= " + t);
                        // Shows the failure message and then reports failure; unlike the Activity
                        // variant, there is no database fallback here.
                        if (t.getMessage() != null) {
                            MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.error, t.getMessage());
                        } else {
                            MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.error, R.string.unknown_exception);
                        }
                        requestCallback.onRequestFailed();
                    }
                });
            } else {
                requestCallback.onRequestFailed();
            }
        } else {
            requestCallback.onRequestFailed();
        }
    }

    /**
     * Lädt die Kataloge aus der DB
     *
     * @param errorOccured boolean
     */
    public void getCatalogsFromDB(boolean errorOccured) {
        // Both branches differ only in the flag passed to LoadCatalogsTask. The callback clears
        // the list and refills it with the List stored under "catalogs" in the task result, so the
        // list changes only when the task delivers.
        if (errorOccured) {
            new LoadCatalogsTask().execute(true, (TaskCallback) result -> {
                catalogs.clear();
                catalogs.addAll((List) result.get("catalogs"));
            });
        } else {
            new LoadCatalogsTask().execute(false, (TaskCallback) result -> {
                catalogs.clear();
                catalogs.addAll((List) result.get("catalogs"));
            });
        }
    }

    /**
     * Liefert einen Katalog entsprechend des übergebenen Katalogtyps
     *
     * @param type CatalogType
     * @return Catalog
     */
    public Catalog getCatalogByType(CatalogType type) {
        // Linear search that returns the first catalog with a matching type; if two catalogs share
        // a type, the later one is never returned.
        for (Catalog catalog : this.catalogs) {
            if (catalog.getType() == type) {
                return catalog;
            }
        }
        // Never returns null. An unmatched type yields a new placeholder named MISSING_CATALOG
        // with type BRANCH and no entries, so its type need not match the requested one.
        return new Catalog(MISSING_CATALOG, CatalogType.BRANCH, new ArrayList<>());
    }

    /**
     * @return boolean
     */
    public boolean hasMissingElements() {
        return missingElements;
    }

    /**
     * @param missingElements boolean
     */
    public void setMissingElements(boolean missingElements) {
        this.missingElements = missingElements;
    }

    /**
     * Some of the other services need the catalogs to init with information,
     * therefore we need to be able to load the catalogs after the service has been started.
     * This is a simplified catalog loading process that only reads the catalogs from the DB.
     */
    public void simpleLoadCatalogsFromDbWithoutAnyOtherBullshit() {
        // Appends the stored catalogs without clearing the list first, unlike the other load
        // paths, and runs synchronously on the caller's thread.
        catalogs.addAll(CatalogDataService.getInstance().getCatalogs());
    }
}
