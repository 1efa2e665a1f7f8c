/*
 * Answers connectivity questions for the app: whether any network is usable, whether it is Wi-Fi,
 * and the strongest cell signal in dBm. init must run first, because it registers
 * ConnectivityChangeReceiver for connectivity broadcasts and caches the ConnectivityManager; until
 * then both connection checks return false. Reading the signal takes two calls:
 * getSignalStrengthAsDbm measures and stores the value in a field, and getSignalStrength returns
 * it. The stored value is only meaningful after getSignalStrengthAsDbm has returned true.
 */
package de.norlerex.dev.wfc.services;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity;
import de.norlerex.dev.wfc.interfaces.callbacks.PermissionRequestResultCallback;
import de.norlerex.dev.wfc.other.Utils;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.util.List;

/**
 * Diese Klasse überprüft die Internetverbindung
 */
public class ConnectivityCheckService extends PhoneStateListener {

    private static final ConnectivityCheckService ourInstance = new ConnectivityCheckService();

    public static ConnectivityCheckService getInstance() {
        return ourInstance;
    }

    private ConnectivityManager connectivityManager;
    /**
     * Last measured value in dBm. It starts at 0.0 and is reset to negative infinity by each
     * measurement, which remains if no supported cell is found.
     */
    private double signalStrength;
    /**
     * Remembers the previous hasInternetConnection result so that only changes are logged at info
     * level.
     */
    private boolean lastConnectionState;

    private ConnectivityCheckService() {
        this.lastConnectionState = false;
    }

    public void init(Context context) {
        // Each call to init registers another ConnectivityChangeReceiver on the given context.
        context.registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * überprüft ob eine Internetverbindung besteht
     *
     * @return boolean
     */
    public boolean hasInternetConnection() {
        if (this.connectivityManager == null) {
            Bugfender.w(WfcApplicationKt.getTAG(this), "checkConnection: ConnectivityManager is null");
            return false;
        }

        boolean isConnected = false;
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        // Counts as connected only when the active network is both available and connected; no
        // active network means false.
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            isConnected = true;
        }

        // Logs only when the state differs from the previous call. Because the state starts false,
        // the first check that finds a connection is logged.
        if (isConnected != this.lastConnectionState) {
            Bugfender.i(WfcApplicationKt.getTAG(this), "Aktive Internetverbindung verfügbar: " + isConnected);
        }
        this.lastConnectionState = isConnected;

        return isConnected;
    }

    /**
     * überprüft ob eine WLAN- Verbindung besteht
     *
     * @return boolean
     */
    public boolean isWiFiConnected() {
        if (this.connectivityManager == null) {
            Bugfender.w(WfcApplicationKt.getTAG(this), "isWiFiConnected: ConnectivityManager is null");
            return false;
        }

        boolean isConnected = false;
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            // Only TYPE_WIFI counts. Mobile and other active network types return false even when
            // connected.
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    isConnected = true;
                    break;
                default:
                    break;
            }
        }

        return isConnected;
    }

    /**
     * Liefert aktuelle Signalstärke gemessen in dbm
     *
     * @param drawer     (für Berechtigungsabfrage)
     * @param rsrCallback Callback für das Ergebnis der Berechtigungsabfrage
     * @return true wenn Signalstärke bestimmt werden konnte,
     * false wenn Bestimmung der Signalstärke fehlgeschlagen ist
     */
    public boolean getSignalStrengthAsDbm(LeftDrawerActivity drawer, final PermissionRequestResultCallback rsrCallback) {
        TelephonyManager telephonyManager = (TelephonyManager) AppService.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Reset before the permission check, so a denied permission leaves negative infinity in
        // the field.
        signalStrength = Double.NEGATIVE_INFINITY;

        // Requires coarse location. If checkPermission returns false, this call returns false at
        // once; rsrCallback is passed to checkPermission to receive the request result.
        if (drawer.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.missing_camera_permission, rsrCallback)) {
            telephonyManager = Utils.checkForNullAndWarn(telephonyManager, "ConnectivityCheckService#getSignalStrengthAsDbm", "Fehler beim bestimmen der Signalstärke");
            if (telephonyManager == null)
                return false;
            // je nach Typ

            List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
            // A null list is skipped, so the method still returns true with negative infinity
            // stored.
            if (cellInfoList != null)
                for (CellInfo cellInfo : cellInfoList) {
                    double currentSignalStrengthAsDbm;
                    // Classes are compared exactly, so only GSM, LTE and WCDMA cells count and
                    // other cell types are ignored. The highest value across all of them wins: a
                    // GSM cell at -95 dBm and an LTE cell at -80 dBm give -80.
                    if (cellInfo.getClass().equals(CellInfoGsm.class)) {
                        currentSignalStrengthAsDbm = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                        if (currentSignalStrengthAsDbm > signalStrength)
                            // It checks for highest value, so the highest gsm signal strength and co. will be accepted, if there is more than one
                            signalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                    }
                    else if (cellInfo.getClass().equals(CellInfoLte.class)) {
                        currentSignalStrengthAsDbm = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                        if (currentSignalStrengthAsDbm > signalStrength)
                            signalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                    }
                    else if (cellInfo.getClass().equals(CellInfoWcdma.class)) {
                        currentSignalStrengthAsDbm = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                        if (currentSignalStrengthAsDbm > signalStrength)
                            signalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                    }
                }

            Bugfender.d(WfcApplicationKt.getTAG(this), "getSignalStrengthAsDbm: " + signalStrength);
            // True means the measurement ran, not that a cell was found; callers read the value
            // through getSignalStrength.
            return true;
        }
        else {
            Bugfender.d(WfcApplicationKt.getTAG(this), "getSignalStrengthAsDbm: Permission denied");
            return false;
        }
    }

    public double getSignalStrength() {
        return signalStrength;
    }
}
