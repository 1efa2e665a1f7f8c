/*
 * Holds app-wide state as one eagerly created singleton: the version string, a random UUID, the
 * current Context and the chosen server. setContext must run before init, because init reads
 * shared preferences through the stored context. init logs the version and build time, asks for
 * storage write permission if it is missing, and loads the server from the "settings" preferences.
 * setContext may redirect to LaunchActivity when app state is not ready yet.
 */
package de.norlerex.dev.wfc.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bugfender.sdk.Bugfender;

import de.norlerex.dev.wfc.enums.ServerUrl;
import de.norlerex.dev.wfc.gui.activities.LaunchActivity;
import de.norlerex.dev.wfc.other.WfcApplication;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AppService {

    private static final AppService ourInstance = new AppService();

    public static AppService getInstance() { return ourInstance; }

    private AppService() {
    }

   public boolean init(LaunchActivity activity, boolean skipPermissionRequest) {

        appVersion = "24.4.377.1";

        Bugfender.i(WfcApplicationKt.getTAG(this), "App Version = " + appVersion);
        Bugfender.i(WfcApplicationKt.getTAG(this), "App Build at " +
                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date(1731584253437L)));

        // If the permission is already granted, the list stays empty and no request dialog is
        // shown.
        boolean writeAllowed = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        List<String> neededPermissions = new ArrayList<>();

        // Überprüfung der Berechtigungen
        // Berechtigung zum schreiben überprüfen
        if(!writeAllowed) neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!skipPermissionRequest) {
            // Request code 0 is passed. When skipPermissionRequest is true, the check still runs
            // but nothing is requested.
            if(neededPermissions.size() != 0) ActivityCompat.requestPermissions(activity, neededPermissions.toArray(new String[0]), 0);
        }

        // Needs a non-null context from an earlier setContext call. The server short name is
        // stored under the key "name", and IDESIA_PRODUKTIV is used when nothing is saved.
        SharedPreferences storedSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        serverUrl = ServerUrl.fromName(storedSettings.getString("name", ServerUrl.IDESIA_PRODUKTIV.getShortName()));

        // A fresh UUID is created on each init call, so it changes every time init runs.
        uuid = UUID.randomUUID().toString();

        return true;
    }

    private String appVersion;
    private String uuid;
    private Context context;
    private ServerUrl serverUrl;

    public String getUuid() { return uuid; }

    public String getAppVersion() { return appVersion; }

    @Deprecated
    public Context getContext() { return context; }

    @Deprecated
    public Activity getActivty() {
        // Checks for a plain Activity, while getActivity requires an AppCompatActivity.
        if(context instanceof Activity) return (Activity) context;
        else throw new IllegalStateException("AppService-Context is not from Activity");
    }

    /** Setzt den Kontext; fehlt der App-Zustand, wird die LaunchActivity neu gestartet. **/
    public boolean setContext(Context context) {
        // Uses exact class equality, so subclasses of LaunchActivity or WfcApplication still
        // trigger the redirect. The context is stored in both branches. A false return means
        // LaunchActivity was started.
        if ((this.context == null || OrderService.getInstance().getOrderAdapter() == null) && !context.getClass().equals(LaunchActivity.class) && !context.getClass().equals(WfcApplication.class)) {
            this.context = context;
            context.startActivity(new Intent(context, LaunchActivity.class));
            return false;
        } else {
            this.context = context;
            return true;
        }
    }

    public AppCompatActivity getActivity() throws IllegalStateException {
        if(context instanceof AppCompatActivity) {
            return (AppCompatActivity) context;
        } else {
            throw new IllegalStateException("AppService#getActivity - Context is not from Activity!");
        }
    }

    public ServerUrl getServerUrl() {
        return serverUrl;
    }
}
