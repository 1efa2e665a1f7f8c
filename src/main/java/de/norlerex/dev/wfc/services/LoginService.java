/*
 * Keeps the app's login session as a singleton. After init builds the Retrofit client, there are
 * three login paths: typed username and password, stored credentials unlocked by a PIN, and a
 * silent re-login after offline mode. Each path posts the credentials with the app UUID, runs a
 * VersionChecker on an HTTP 200, persists the returned Login, and then settles the queued
 * LoginCallbacks. The fields login, pinKey, pinCounter and loginRunning are shared by all paths.
 * removeSavedLogin wipes stored credentials and local data and restarts at LaunchActivity.
 */
package de.norlerex.dev.wfc.services;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.collection.SimpleArrayMap;

import com.bugfender.sdk.Bugfender;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.norlerex.R;
import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.converter.CalendarConverter;
import de.norlerex.dev.wfc.gui.activities.LaunchActivity;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog;
import de.norlerex.dev.wfc.intents.NoBackStackIntent;
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.LoginCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.VersionCheckCallback;
import de.norlerex.dev.wfc.interfaces.retrofit.LoginInterface;
import de.norlerex.dev.wfc.managers.HttpErrorCodesManager;
import de.norlerex.dev.wfc.managers.SharedPrefsManager;
import de.norlerex.dev.wfc.model.Credentials;
import de.norlerex.dev.wfc.model.Login;
import de.norlerex.dev.wfc.model.LoginResponse;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.other.AuthInterceptor;
import de.norlerex.dev.wfc.other.Utils;
import de.norlerex.dev.wfc.other.VersionChecker;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class LoginService {

    /**
     * Created eagerly, but the Retrofit fields and the callback list stay null until init has run,
     * so init must come before any login call.
     */
    private static final LoginService ourInstance = new LoginService();
    /**
     * Starts as a default Login; init replaces it with the persisted one, and getLoginSafe reloads
     * it when it still looks like a default.
     */
    private Login login = new Login();
    /**
     * PIN used to read the stored credentials while the app runs offline; loginFromOfflineMode
     * reads with it, and a successful re-login sets it back to "".
     */
    private String pinKey;
    /**
     * Number of wrong PINs in a row; reset by a correct PIN and by removeSavedLogin.
     */
    private int pinCounter;
    private Retrofit retrofit;
    private LoginInterface loginInterface;
    /**
     * Callbacks waiting for a login outcome; notifyCallbacks empties the list after every outcome.
     */
    private List<LoginCallback> callbacks;
    /**
     * True while a login request is in flight; every onResponse and onFailure below sets it back
     * to false.
     */
    private boolean loginRunning;
    /**
     * username and password are set only by a successful manual login and are what saveLogin
     * stores; decryptedUsername is set by a correct PIN and cleared by removeSavedLogin.
     */
    private String username, password, decryptedUsername;
    private boolean loginSaved;

    private LoginService() {
    }

    public static LoginService getInstance() {
        return ourInstance;
    }

    /**
     * Loads the persisted Login, clears the PIN state, and builds Retrofit against the configured
     * server URL. Gson uses CalendarConverter for Calendar fields, and AuthInterceptor is added to
     * every request. The read timeout (300 s) is far longer than the write timeout (30 s). Calling
     * init again replaces the client and drops every queued callback.
     */
    public void init(Context context) {
        login = Login.Persistence.INSTANCE.loadLogin(context);

        pinCounter = 0;
        pinKey = "";
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Calendar.class, new CalendarConverter())
                .create();
        retrofit = new Retrofit.Builder()
                .baseUrl(WFC.getServerUrl(context))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(new OkHttpClient().newBuilder().
                        addInterceptor(new AuthInterceptor()).
                        readTimeout(300, TimeUnit.SECONDS).              //read timeout
                        writeTimeout(30, TimeUnit.SECONDS).              //write timeout
                        build())
                .build();
        loginInterface = retrofit.create(LoginInterface.class);
        callbacks = new ArrayList<>();
    }

    /**
     * Manual login. With a connection it shows a loading dialog and enqueues the request. Without
     * one it shows a no-connection dialog and settles the queue with false. The callback argument
     * is invoked only when the version check continues, while queued callbacks are always cleared.
     */
    public void login(final String username, final String password, final Context context, final LoginCallback callback) {

        // Utils.coverString masks the username in this first log line.
        Bugfender.d(WfcApplicationKt.getTAG(this), "login manuell: username = " + Utils.coverString(username) + ", login type = manuell");

        if (ConnectivityCheckService.getInstance().hasInternetConnection()) {
            loginRunning = true;
            final LoadingDialog loadingDialog = new LoadingDialog();
            loadingDialog.show();
            AppService appService = AppService.getInstance();
            final Call<LoginResponse> loginCall = loginInterface.login(appService.getUuid(), new Credentials(username, password));
            Bugfender.d(WfcApplicationKt.getTAG(this), "login manuell: REQUEST: App-Version = " + appService.getAppVersion() + " username = " + username);
            loginCall.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, final Response<LoginResponse> response) {
                    Bugfender.d(WfcApplicationKt.getTAG(this), "login manuell: onResponse: code = " + response.code() + ", username = " + username);
                    // Cleared before branching, so the flag is reset whatever the status code is.
                    loginRunning = false;
                    loadingDialog.hide();

                    if (response.code() == 200) {
                        VersionChecker vc = new VersionChecker();
                        // For a 200 the body is read without a null check; VersionChecker then
                        // either continues the login or blocks it based on the service info in the
                        // body.
                        vc.check(response.body().getService(), new VersionCheckCallback() {
                            @Override
                            public void onContinue() {

                                // Credentials are kept in memory only once the version check
                                // passes, so a saveLogin after this point stores exactly the
                                // credentials that just worked.
                                LoginService.this.username = username;
                                LoginService.this.password = password;

                                // Persisting here lets init and getLoginSafe restore the session
                                // after a restart.
                                login = response.body().getLogin();
                                Login.Persistence.INSTANCE.storeLogin(context, login);

                                if (callback != null) {
                                    // The direct callback runs before the queued ones.
                                    callback.onLoginCallback();
                                }
                                notifyCallbacks(true);
                            }

                            @Override
                            public void onBlock() {
                                // A blocked version clears the queue without calling any callback,
                                // and the direct callback is not invoked.
                                notifyCallbacks(false);
                            }
                        });
                    } else {
                        try {
                            // Uses the same Retrofit and Gson setup to turn the error body into
                            // the app's Response model, so the server's status message can be
                            // shown.
                            Converter<ResponseBody, de.norlerex.dev.wfc.model.Response> converter =
                                    retrofit.responseBodyConverter(de.norlerex.dev.wfc.model.Response.class,
                                            de.norlerex.dev.wfc.model.Response.class.getAnnotations());
                            // If the error body cannot be parsed or has no status, the catch shows a
                            // generic message.
                            de.norlerex.dev.wfc.model.Response errorResponse = converter.convert(response.errorBody());
                            MessageServiceV2Kt.showDialog(this,
                                    AppService.getInstance().getActivty(),
                                    R.string.error,
                                    errorResponse.getStatus().getMessage());
                        } catch (IOException | RuntimeException ex) {
                            Bugfender.e(WfcApplicationKt.getTAG(this), "login manuell: onResponse, ex=" + ex);
                            MessageServiceV2Kt.showDialog(this,
                                    AppService.getInstance().getActivty(),
                                    R.string.error,
                                    R.string.unknown_exception);
                        }

                        // Runs after either dialog, so the queue is settled on both the parsed and
                        // the unparsed error path.
                        notifyCallbacks(false);
                    }
                }


                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    loginRunning = false;
                    loadingDialog.hide();

                    // Shows the throwable's own message when there is one; otherwise a generic
                    // error text is shown.
                    if (t != null && t.getMessage() != null) {
                        MessageServiceV2Kt.showDialog(this,
                                AppService.getInstance().getActivty(),
                                R.string.error,
                                t.getMessage());
                    } else {
                        MessageServiceV2Kt.showDialog(this,
                                AppService.getInstance().getActivty(),
                                R.string.error,
                                R.string.unknown_exception);
                    }

                    notifyCallbacks(false);
                    Bugfender.e(WfcApplicationKt.getTAG(this), "login manuell: onFailure, ex=" + t);
                }
            });
        } else {
            MessageServiceV2Kt.showDialog(
                    this,
                    AppService.getInstance().getActivty(),
                    R.string.no_connection_title,
                    R.string.no_connection_message
            );

            notifyCallbacks(false);
        }
    }

    /**
     * True only if both username and password can be read with this PIN; it neither counts wrong
     * attempts nor logs in.
     */
    public boolean checkPin(String pin, Context context) {

        SharedPrefsManager manager = new SharedPrefsManager(context);
        String password = manager.readDataByKey("password", pin);
        String username = manager.readDataByKey("username", pin);

        return password != null && username != null;
    }


    /**
     * PIN login. A wrong PIN shows a dialog and counts the attempt. A correct PIN logs in online
     * like the manual path, or opens OrdersActivity in offline mode without contacting the server
     * when there is no connection.
     */
    public void login(final String pin, final Activity activity, final LoginCallback callback) {

        Bugfender.d(WfcApplicationKt.getTAG(this), "login PIN online: username = " + Utils.coverString(username) + ", login type = PIN online");

        SharedPrefsManager manager = new SharedPrefsManager(activity);
        String userPw = manager.readDataByKey("password", pin);
        String user = manager.readDataByKey("username", pin);

        if (user != null && userPw != null) {

            // Kept for getDecryptedUsername.
            decryptedUsername = "" + user;
            // A correct PIN resets the counter, so earlier wrong attempts no longer count toward
            // the limit of three.
            pinCounter = 0;

            if (ConnectivityCheckService.getInstance().hasInternetConnection()) {
                loginRunning = true;
                final LoadingDialog loadingDialog = new LoadingDialog();
                loadingDialog.show();
                AppService appService = AppService.getInstance();
                final Call<LoginResponse> loginCall = loginInterface.login(appService.getUuid(), new Credentials(user, userPw));
                Bugfender.d(WfcApplicationKt.getTAG(this), "login PIN online: REQUEST: App-Version = " + appService.getAppVersion() + " username = " + user);
                loginCall.enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, final Response<LoginResponse> response) {
                        Bugfender.d(WfcApplicationKt.getTAG(this), "login PIN online: onResponse: code = " + response.code() + ", username = " + user);
                        loginRunning = false;
                        loadingDialog.hide();

                        if (response.code() == 200) {
                            VersionChecker vc = new VersionChecker();
                            vc.check(response.body().getService(), new VersionCheckCallback() {
                                @Override
                                public void onContinue() {
                                    // Unlike the manual path, the in-memory username and password
                                    // fields are left unchanged here.
                                    login = response.body().getLogin();
                                    Login.Persistence.INSTANCE.storeLogin(activity, login);

                                    if (callback != null) {
                                        callback.onLoginCallback();
                                    }
                                    notifyCallbacks(true);
                                }

                                @Override
                                public void onBlock() {
                                    notifyCallbacks(false);
                                }
                            });
                        } else {
                            // On this path the queue is settled before the error dialog is built.
                            notifyCallbacks(false);
                            try {
                                String errorMessage;
                                Converter<ResponseBody, de.norlerex.dev.wfc.model.Response> converter =
                                        retrofit.responseBodyConverter(de.norlerex.dev.wfc.model.Response.class,
                                                de.norlerex.dev.wfc.model.Response.class.getAnnotations());
                                de.norlerex.dev.wfc.model.Response errorResponse = converter.convert(response.errorBody());
                                errorMessage = errorResponse.getStatus().getMessage();

                                // Add hint for a browser session with active screen lock
                                if (errorMessage.contains("automatischer Abmeldung")) {
                                    errorMessage += "\n\nHinweis: Sie sind aktuell noch in einem Webbrowser angemeldet, in dem die Bildschirmsperre aktiv ist. " +
                                            "Bitte entsperren Sie den Bildschirm und loggen sich anschließend aus. Anschließend klappt der App-Login wieder.";
                                }

                                // The dismiss listener returns null and does nothing further.
                                MessageServiceV2Kt.showErrorDialogJ(
                                        this,
                                        activity,
                                        activity.getString(R.string.error),
                                        errorMessage,
                                        false,
                                        (dialog, which) -> null);
                            } catch (IOException | RuntimeException ex) {
                                Bugfender.e(WfcApplicationKt.getTAG(this), "login PIN online: onResponse, ex=" + ex);
                                MessageServiceV2Kt.showDialog(this,
                                        activity,
                                        R.string.error,
                                        R.string.unknown_exception);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        loginRunning = false;
                        notifyCallbacks(false);
                        loadingDialog.hide();
                        String errorMessage =
                                t != null && t.getMessage() != null
                                        ? t.getMessage()
                                        : activity.getString(R.string.unknown_exception);
                        // A network failure offers to continue offline. The first button enters
                        // offline mode the same way as the no-connection branch; cancel does
                        // nothing.
                        MessageServiceV2Kt.showDialog(
                                this,
                                AppService.getInstance().getActivty(),
                                R.string.error,
                                errorMessage,
                                R.string.continue_offline,
                                R.string.cancel,
                                new DialogTwoButtonsCallback() {

                                    @Override
                                    public void successDialogCallback() {
                                        // Storing the PIN lets loginFromOfflineMode read the
                                        // credentials again later.
                                        pinKey = pin;
                                        activity.startActivity(new NoBackStackIntent(activity, OrdersActivity.class));
                                    }

                                    @Override
                                    public void errorDialogCallback() {

                                    }
                                }
                        );
                        Bugfender.e(WfcApplicationKt.getTAG(this), "login PIN online: onFailure, ex=" + t);
                    }
                });
            } else {
                // No connection: offline mode is entered directly, and the Toast tells the user.
                Bugfender.d(WfcApplicationKt.getTAG(this), "LoginService: login PIN offline: username = " + Utils.coverString(user) + ", login type = PIN offline (Ein Sync ist nicht möglich. Dazu muss die App mit einer aktiven Internetverbindung neu gestartet werden.)");
                // Setting pinKey is what marks the session as offline for loginFromOfflineMode.
                pinKey = pin;
                activity.startActivity(new NoBackStackIntent(activity, OrdersActivity.class));
                Toast.makeText(activity, activity.getString(R.string.offline_mode), Toast.LENGTH_LONG).show();
            }
        } else {
            // Either value was unreadable with this PIN, which is treated as a wrong PIN.
            MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.pin_limit_title, R.string.pin_incorrect);
            pinCounterUp(activity);
        }
    }

    /**
     * Silent re-login after offline mode, using the credentials read with pinKey and showing no
     * loading dialog. Success clears pinKey and shows an online Toast. A non-200 shows an
     * access-denied dialog with the status code and restarts at LaunchActivity on dismiss. A
     * network failure only shows a Toast and leaves pinKey set, so the call can be repeated.
     * Unreadable credentials, for example with pinKey still "" after init, remove the saved login.
     */
    public void loginFromOfflineMode(final Context context, final LoginCallback callback) {

        SharedPrefsManager manager = new SharedPrefsManager(context);
        final String userPw = manager.readDataByKey("password", pinKey);
        final String user = manager.readDataByKey("username", pinKey);

        if (user != null && userPw != null) {

            Bugfender.d(WfcApplicationKt.getTAG(this), "loginFromOfflineMode: from offline mode: username = " + Utils.coverString(user) + " type = from offline mode");

            loginRunning = true;
            AppService appService = AppService.getInstance();
            final Call<LoginResponse> loginCall = loginInterface.login(appService.getUuid(), new Credentials(user, userPw));
            Bugfender.d(WfcApplicationKt.getTAG(this), "loginFromOfflineMode: REQUEST: App-Version = " + appService.getAppVersion() + " username = " + user);
            loginCall.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, final Response<LoginResponse> response) {
                    Bugfender.d(WfcApplicationKt.getTAG(this), "loginFromOfflineMode: onResponse: code = " + response.code() + ", username = " + user);
                    loginRunning = false;

                    if (response.code() == 200) {
                        VersionChecker vc = new VersionChecker();
                        vc.check(response.body().getService(), new VersionCheckCallback() {
                            @Override
                            public void onContinue() {
                                login = response.body().getLogin();
                                Login.Persistence.INSTANCE.storeLogin(context, login);
                                // An empty pinKey marks the session as online again.
                                pinKey = "";
                                Toast.makeText(context, context.getString(R.string.online_mode), Toast.LENGTH_LONG).show();
                                if (callback != null) {
                                    callback.onLoginCallback();
                                }
                                notifyCallbacks(true);
                            }

                            @Override
                            public void onBlock() {
                                notifyCallbacks(false);
                            }
                        });
                    } else {
                        // Settled before the dialog, so queued callbacks do not wait for the user.
                        notifyCallbacks(false);
                        MessageServiceV2Kt.showErrorDialogJ(
                                this,
                                AppService.getInstance().getActivty(),
                                context.getString(R.string.login_access_denied_header),
                                context.getString(R.string.login_access_denied) + response.code(),
                                false, (dialog, which) -> {

                                    // Start LaunchActivity with clean backstack
                                    final Context context1 = AppService.getInstance().getContext();
                                    // Started from the application context held by AppService
                                    // rather than the captured context.
                                    context1.startActivity(new NoBackStackIntent(context1, LaunchActivity.class));

                                    return null;
                                });
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    loginRunning = false;
                    Toast.makeText(context, R.string.login_failure, Toast.LENGTH_LONG).show();
                    Bugfender.e(WfcApplicationKt.getTAG(this), "loginFromOfflineMode: onFailure, ex=" + t);
                }
            });
        } else {
            // Credentials that cannot be read lead to a full logout through removeSavedLogin.
            Toast.makeText(context, R.string.access_denied_logout, Toast.LENGTH_LONG).show();
            removeSavedLogin(context);
            Bugfender.e(WfcApplicationKt.getTAG(this), "loginFromOfflineMode: Access denied. User was logged out. Not synchronized data and settings.");
        }
    }

    public boolean isLoginSaved() {
        return loginSaved;
    }

    public void setLoginSaved(boolean loginSaved) {
        this.loginSaved = loginSaved;
    }

    /**
     * Stores the username and password from the last successful manual login, together with
     * logintype "wfc", through SharedPrefsManager under the given PIN. checkPin and the PIN login
     * read them back with the same PIN. Before any manual login in this process both fields are
     * still null.
     */
    public void saveLogin(String pin, Context context) {
        SharedPrefsManager manager = new SharedPrefsManager(context);

        SimpleArrayMap<String, String> data = new SimpleArrayMap<>();

        data.put("username", username);
        data.put("password", password);
        data.put("logintype", "wfc");

        manager.saveData(data, pin);

        Bugfender.d(WfcApplicationKt.getTAG(this), "saveLogin: Login data saved.");
    }

    /**
     * Full logout. It clears customer prefs, the HTTP error code prefs and the stored credentials,
     * empties the order adapters, image data and settings cache, removes every object from the
     * database box store, and deletes calendar events when the context is an Activity. It then
     * cancels syncs and restarts at LaunchActivity.
     */
    public void removeSavedLogin(Context context) {

        DBHelper.INSTANCE.deleteSharedPrefsForCustomer(context);

        //Warn, if not synchronized orders will be deleted
        try {
            // Only logs the numbers of the orders about to be lost. Any exception here is just
            // logged, so the wipe still goes on.
            List<Order> orders = OrderDataService.INSTANCE.getAsyncOrders();
            if (!orders.isEmpty()) {
                WfcApplicationKt.warnLogJava(
                        this,
                        "Folgende " + orders.size() + " Aufträge werden gleich gelöscht, obwohl diese noch nicht synchronisiert wurden! -> " + Arrays.toString(orders.stream().map(Order::getNo).toArray())
                );
            }
        } catch (Exception e) {
            WfcApplicationKt.errorLogJava(this, e);
        }

        HttpErrorCodesManager.INSTANCE.resetSharedPrefs(context);

        SharedPrefsManager manager = new SharedPrefsManager(context);

        Bugfender.i(WfcApplicationKt.getTAG(this), "removeSavedLogin: Saved login data deleted for user = " + username + ". Launching LaunchActivity.");

        manager.removeDataByKey("username");
        manager.removeDataByKey("password");
        manager.removeDataByKey("logintype");

        // A fresh login starts again with three PIN attempts.
        pinCounter = 0;
        OrderService.getInstance().getOrderAdapter().clear(context);
        OrderService.getInstance().getGroupingAdapter().clear(context);
        OrderService.getInstance().getDoneOrderAdapter().clear();

        //Clear image data
        ImageDataService.getInstance().clear();

        //Clear settings cache
        SettingsService.INSTANCE.clear();

        DatabaseService.INSTANCE.getBoxStore().removeAllObjects();

        decryptedUsername = null;

        // Removing calendar events needs an Activity; with any other Context the events are left
        // in place.
        if (context instanceof Activity) {
            CalendarService.getInstance().removeAllEvents((Activity) context, true, false);
        }

        SyncService.getInstance().cancelAll();

        // Start LaunchActivity with clean backstack
        context.startActivity(new NoBackStackIntent(context, LaunchActivity.class));
    }

    /**
     * The third wrong PIN in a row (counter 3) shows a dialog that logs the user out when
     * dismissed. The counter is reset by a correct PIN and by removeSavedLogin.
     */
    public void pinCounterUp(final Context context) {
        pinCounter++;

        // Because the check is >=, every further wrong PIN after the third shows the logout dialog
        // again until one of them is dismissed.
        if (pinCounter >= 3) {

            MessageServiceV2Kt.showErrorDialogJ(this, AppService.getInstance().getActivty(),
                    R.string.pin_limit_title, R.string.pin_limit_message,
                    false,
                    (dialog, which) -> {
                        removeSavedLogin(context);
                        return null;
                    });
        }
    }

    /**
     * Returns the field as it is, possibly a default or null; getLoginSafe reloads it when it
     * looks unset.
     */
    @Deprecated
    public Login getLogin() {
        return login;
    }

    /**
     * Treats null, a customer catId of -1, or username "offlineMode" as a default Login and
     * reloads it from persistence once. If the reloaded value still looks like a default, an error
     * is logged but that value is returned anyway, which may be null.
     */
    public Login getLoginSafe(Context context) {
        if (login == null || login.getCustomer().getCatId() == -1 || login.getUsername().equalsIgnoreCase("offlineMode")) {
            login = Login.Persistence.INSTANCE.loadLogin(context);
            WfcApplicationKt.infoLogJava(this, "Log Objekt wurde aus Speicher geladen...");
            if (login == null || login.getCustomer().getCatId() == -1 || login.getUsername().equalsIgnoreCase("offlineMode")) {
                WfcApplicationKt.errorLogJava(this, "Immer noch der Default im Login-Objekt??? WTF?");
            }
        }

        return login;
    }

    /**
     * Checks only that the access and secret keys are non-empty; the server is not contacted.
     */
    public boolean loggedIn() {
        return login != null && !login.getAccessKey().isEmpty() && !login.getSecretKey().isEmpty();
    }

    /**
     * With true, each queued callback is invoked; with false, none is. The list is cleared either
     * way, so each queued callback sees at most one outcome.
     */
    private void notifyCallbacks(boolean callLoginCallbacks) {

        for (LoginCallback cb : callbacks) {

            if (callLoginCallbacks) {
                cb.onLoginCallback();
            }
        }

        callbacks.clear();
    }

    public String getDecryptedUsername() {
        return decryptedUsername;
    }
}
