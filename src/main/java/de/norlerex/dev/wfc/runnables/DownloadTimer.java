/*
 * Runs a self-rescheduling check on a Handler. The check downloads orders once enough time has
 * passed since the last sync, then syncs calendar events if the calendar service is active. start
 * or restart queues the first run, each run re-posts itself one minute later, and cancel removes
 * the pending run. A download interval of -1 ends the chain at the next run.
 */
package de.norlerex.dev.wfc.runnables;

import android.os.Handler;

import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.CalendarService;
import de.norlerex.dev.wfc.services.ConnectivityCheckService;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.dev.wfc.services.SettingsService;

public class DownloadTimer implements Runnable {

    /**
     * Uses the no-argument Handler constructor, so runs happen on the Looper of the thread that
     * builds this object, and that thread must have one.
     */
    private final Handler handler = new Handler();

    @Override
    public void run() {
        // An interval of -1 disables the periodic download
        if (SettingsService.INSTANCE.getSettings().getDownloadInterval() != -1) {
            // Only logs; the download condition below repeats the active-order check.
            if (ActiveOrderManager.INSTANCE.getActiveOrder() != null) {
                System.out.println("Block Download Orders.");
            }
            // All of these must hold: no active order, no download or data update running, more
            // than the interval in milliseconds since the last sync, and a network connection.
            // Example: interval 900000 with the last sync 600000 ms ago is skipped and checked
            // again a minute later.
            if (ActiveOrderManager.INSTANCE.getActiveOrder() == null && !OrderService.getInstance().isDownloading() && !OrderDataService.INSTANCE.isUpdatingData() &&
                    (System.currentTimeMillis() - OrderService.getInstance().getLastSync(AppService.getInstance().getContext())) > SettingsService.INSTANCE.getSettings().getDownloadInterval()
                    && ConnectivityCheckService.getInstance().hasInternetConnection()) {
                // Calendar sync runs in the completion callback, after the orders are refreshed.
                OrderService.getInstance().refreshOrders(AppService.getInstance().getContext(), () -> {
                    CalendarService calendarService = CalendarService.getInstance();

                    if (calendarService.isActive()) {
                        calendarService.syncAllEvents(AppService.getInstance().getActivity());
                    }
                });
            }
            // Checks again every 60000 ms whatever the interval is; the interval only decides
            // whether a check downloads.
            handler.postDelayed(this, 60000);
        }
    }

    /**
     * start does not remove an earlier pending run, so a second start creates a second loop;
     * restart removes the pending run first.
     */
    public void start(boolean postDelayed) {
        if (postDelayed) {
            handler.postDelayed(this, SettingsService.INSTANCE.getSettings().getDownloadInterval());
        } else {
            handler.post(this);
        }
    }

    public void restart() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void cancel() {
        handler.removeCallbacks(this);
    }
}
