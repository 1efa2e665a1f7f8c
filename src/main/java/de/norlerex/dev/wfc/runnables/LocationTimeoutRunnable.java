/*
 * Schedules a single call to LocationService.timeout after WFC.LOCATION_DURATION_MAX milliseconds,
 * on a Handler bound to the constructing thread's Looper. The timeout fires only after start is
 * called.
 */
package de.norlerex.dev.wfc.runnables;

import android.os.Handler;

import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.services.LocationService;

public class LocationTimeoutRunnable implements Runnable {

    private final Handler handler = new Handler();

    @Override
    public void run() {
        LocationService.getInstance().timeout();
    }

    public void start() {
        handler.postDelayed(this, WFC.LOCATION_DURATION_MAX);
    }

}
