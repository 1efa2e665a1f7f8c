package de.norlerex.dev.wfc.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity;
import de.norlerex.dev.wfc.other.BugfenderUtils;

/**
 * BroadcastReceiver der Veränderungen in der Konnektivität überwacht
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Per receiver instance; registering a receiver for a sticky broadcast delivers the current
     * state at once, which this flag swallows.
     */
    private boolean firstCall = true;

    /**
     * Die überschriebene Methode wird ausgelöst wenn sich der Status der Netzwerkverbindung verändert.
     *
     * @param context Context
     * @param intent  Intent
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (firstCall) {
            firstCall = false;
            // ignoriere Aufrufe der onReceive Methode welche durch das Registrieren des Receivers entstehen.
            return;
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            boolean noConnectivity = false;
            // A missing noConnectivity extra is treated as connected.
            if (extras.containsKey("noConnectivity")) {
                noConnectivity = (boolean) extras.get("noConnectivity");
            }
            BugfenderUtils.INSTANCE.secureDebug(this, "connectivity changed: noConnectivity = " + noConnectivity);
            // Sync is retried only when connected and the current context is the
            // LeftDrawerActivity.
            if (!noConnectivity && AppService.getInstance().getContext() instanceof LeftDrawerActivity) {
                LoginService loginService = LoginService.getInstance();
                // Without a login, the offline login must finish before the retry, because the
                // sync needs credentials.
                if (loginService.getLogin() == null) {
                    loginService.loginFromOfflineMode(context,() -> {
                        SyncService syncService = SyncService.getInstance();
                        syncService.retryOnConnectionChanged();
                    });
                } else {
                    SyncService syncService = SyncService.getInstance();
                    syncService.retryOnConnectionChanged();
                }
            }
        }
    }
}
