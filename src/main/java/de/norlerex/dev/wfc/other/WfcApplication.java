/*
 * Runs the one-time startup of the app process. It starts remote logging, opens the object store,
 * initialises the singleton services with the application context and finally logs the app
 * version. The order of the calls matters: logging must work before anything else can report
 * errors, and later services read what earlier ones set up.
 */
package de.norlerex.dev.wfc.other;

import android.app.Application;

import com.bugfender.sdk.Bugfender;

import de.norlerex.BuildConfig;
import de.norlerex.dev.wfc.managers.HttpErrorCodesManager;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.CatalogService;
import de.norlerex.dev.wfc.services.ConnectivityCheckService;
import de.norlerex.dev.wfc.services.DatabaseService;
import de.norlerex.dev.wfc.services.ImageService;
import de.norlerex.dev.wfc.services.LocationService;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.dev.wfc.services.ScopedStorageUtil;

/**
 * Application class of the app (declared in the manifest). Sets up logging, the object store and the singleton
 * services once per process, before any activity runs. The file-level log functions are in WfcApplication.kt.
 */
public class WfcApplication extends Application {

    /**
     * The Bugfender app key is not part of the sources; placeholder like the other secrets.
     */
    private static final String BUGFENDER_APP_KEY = "YOUR_BUGFENDER_APP_KEY";

    @Override
    public void onCreate() {
        // Must stay first, so the framework's own setup is complete before the context is handed
        // to any service.
        super.onCreate();

        // Logging first, so everything below can already log.
        Bugfender.init(this, BUGFENDER_APP_KEY, BuildConfig.DEBUG);

        // OrderDataService, FreeOrderTaskService, DBHelper and the settings read the store when first touched.
        DatabaseService.INSTANCE.init(this);

        // hasInternetConnection() stays false until this registered the connectivity manager and receiver.
        ConnectivityCheckService.getInstance().init(this);
        ScopedStorageUtil.getInstance().init(this);
        // isUploadBlocked/addHttpErrorCode read its preferences from the first upload on.
        HttpErrorCodesManager.INSTANCE.init(this);
        LocationService.getInstance().init(this);

        // The application is exempt from the restart check in setContext, so this only stores the context.
        AppService.getInstance().setContext(this);

        // The REST clients and the order adapters. LoginActivity creates them again after the server was changed;
        // the PIN login path (LaunchActivity -> PinActivity) relies on these.
        LoginService.getInstance().init(this);
        // Like LoginService, these get the application context, which lives as long as the
        // process.
        CatalogService.getInstance().init(this);
        OrderService.getInstance().init(this);
        ImageService.getInstance().init(this);

        // Written last, so this entry only appears after every init above has returned without
        // throwing.
        Bugfender.i(WfcApplicationKt.getTAG(this), "App gestartet: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
    }
}
