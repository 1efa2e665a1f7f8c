/*
 * Wraps the platform LocationManager as a singleton that takes one position fix on request and
 * shares it with registered callbacks. requestLocation listens to both network and GPS once
 * fine-location permission is granted and starts a timeout runnable. onLocationChanged ends the
 * request on any GPS fix, on a fix more accurate than the limit, or on any fix after the timeout;
 * otherwise it keeps the most accurate fix so far, which timeout() accepts. Finishing stores
 * lastLocation, removes the updates, notifies the callbacks and resets the request state. init
 * must run first, because it creates the manager, the callback list and the runnable.
 */
package de.norlerex.dev.wfc.services;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import de.norlerex.R;
import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity;
import de.norlerex.dev.wfc.interfaces.callbacks.LocationChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.PermissionRequestResultCallback;
import de.norlerex.dev.wfc.runnables.LocationTimeoutRunnable;

import java.util.ArrayList;
import java.util.List;

public class LocationService implements LocationListener {

    private static final LocationService ourInstance = new LocationService();

    private LocationManager locationManager;
    /**
     * Listeners notified on each finished fix. Duplicates are refused on registration, and null
     * entries are skipped when notifying.
     */
    private List<LocationChangedCallback> locationChangedCallbacks;

    /**
     * Last finished fix, or the cached fix seeded by initLastKnownLocation. It is null until one
     * of them has run.
     */
    private Location lastLocation;

    private boolean isRequesting;

    /**
     * Set when the timeout fires before any fix arrived, so that the next fix ends the request
     * whatever its accuracy.
     */
    private boolean timedout;
    private LocationTimeoutRunnable locationTimeoutRunnable;

    /**
     * Most accurate fix so far among the network fixes that were not accurate enough. It is
     * cleared when a request finishes.
     */
    private Location bestLocation;

    private LocationService() {
    }

    public static LocationService getInstance() {
        return ourInstance;
    }

    public void init(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationChangedCallbacks = new ArrayList<>();
        isRequesting = false;
        timedout = false;
        locationTimeoutRunnable = new LocationTimeoutRunnable();
    }

    public void initLastKnownLocation(final LeftDrawerActivity leftDrawerActivity) {
        // If the permission is missing, the callback reruns this method once it is granted. A
        // denial leaves lastLocation unchanged.
        if (leftDrawerActivity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.missing_gps_permission, new PermissionRequestResultCallback() {
            @Override
            public void onPermissionGranted() {
                initLastKnownLocation(leftDrawerActivity);
            }

            @Override
            public void onPermissionDenied() {
            }
        })) {
            // Either cached fix may be null, for example when that provider never produced a fix.
            Location lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            long currentTime = System.currentTimeMillis();

            // Fixes older than LOCATION_AGE_MAX (30 minutes) are ignored; if both are
            // stale, lastLocation stays as it was.
            if (lastGpsLocation == null || currentTime - lastGpsLocation.getTime() > WFC.LOCATION_AGE_MAX) {
                if (lastNetworkLocation == null || currentTime - lastNetworkLocation.getTime() > WFC.LOCATION_AGE_MAX) {
                    return;
                }

                lastLocation = lastNetworkLocation;
                return;
            }

            if (lastNetworkLocation == null || currentTime - lastNetworkLocation.getTime() > WFC.LOCATION_AGE_MAX) {
                lastLocation = lastGpsLocation;
                return;
            }

            // When both fixes are fresh, the newer one wins and equal times favour GPS. For
            // example, a GPS fix 10 minutes old and a network fix 2 minutes old give the network
            // fix.
            if (lastGpsLocation.getTime() < lastNetworkLocation.getTime()) {
                lastLocation = lastNetworkLocation;
            } else {
                lastLocation = lastGpsLocation;
            }
        }
    }

    public boolean requestLocation(LeftDrawerActivity leftDrawerActivity) {
        return requestLocation(leftDrawerActivity, null);
    }

    /**
     * Returns false without requesting when the permission is missing. The callback is passed to
     * the permission check.
     */
    public boolean requestLocation(LeftDrawerActivity leftDrawerActivity, PermissionRequestResultCallback callback) {
        if (leftDrawerActivity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.missing_gps_permission, callback)) {
            isRequesting = true;
            // A minimum time and distance of 0 deliver every update. Without an explicit Looper,
            // the platform posts updates to the calling thread's Looper, so this needs a thread
            // that has one.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationTimeoutRunnable.start();
            return true;
        }
        return false;
    }

    public void registerCallback(LocationChangedCallback callback) {
        if (!locationChangedCallbacks.contains(callback)) {
            locationChangedCallbacks.add(callback);
        }
    }

    public void removeCallback(LocationChangedCallback callback) {
        locationChangedCallbacks.remove(callback);
    }

    /**
     * Removes this listener from both providers but does not clear isRequesting, which only
     * finishing does.
     */
    public void stopRequestingLocation() {
        locationManager.removeUpdates(this);
    }

    private void notifyCallbacks(Location location) {
        for (LocationChangedCallback callback : locationChangedCallbacks) {
            if (callback == null) {
                continue;
            }

            callback.onLocationChanged(location);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Accuracy is a radius in metres, so a smaller value is better. After a timeout, the first
        // fix of any accuracy is taken.
        if (timedout || location.getAccuracy() < WFC.LOCATION_ACCURACY_LIMIT) {
            finshRequesting(location);
            return;
        }

        // A GPS fix ends the request regardless of its accuracy.
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            finshRequesting(location);
            return;
        }

        if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
            bestLocation = location;
        }
    }

    /**
     * lastLocation is set before the callbacks run, so getLastLocation already returns the new fix
     * inside them. bestLocation and timedout are reset so the next request starts clean.
     */
    private void finshRequesting(Location location) {
        lastLocation = location;
        stopRequestingLocation();
        isRequesting = false;
        notifyCallbacks(location);
        bestLocation = null;
        timedout = false;

        Toast.makeText(AppService.getInstance().getContext(),
                "Provider: " + location.getProvider() + "; Accuracy: " +
                        location.getAccuracy() + "m", Toast.LENGTH_LONG).show();
    }

    /**
     * With no fix yet, it only marks the timeout, so the next fix of any accuracy ends the
     * request. Otherwise the best fix collected so far is accepted.
     */
    public void timeout() {
        if (bestLocation == null) {
            timedout = true;
        } else {
            finshRequesting(bestLocation);
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * True from a granted request until a fix is finished. stopRequestingLocation alone leaves it
     * set.
     */
    public boolean isRequesting() {
        return isRequesting;
    }

    /**
     * Provider status and enable or disable events are ignored, so a disabled provider does not
     * end a running request.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
