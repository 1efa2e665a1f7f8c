/*
 * Retries a shared SyncQueue periodically on a Handler. Each run logs a non-empty queue, starts a
 * retry unless one is already in progress, and re-posts itself after the configured sync interval.
 * start and restart queue an immediate run; cancel stops the loop.
 */
package de.norlerex.dev.wfc.runnables;

import android.os.Handler;

import de.norlerex.dev.wfc.other.BugfenderUtils;
import de.norlerex.dev.wfc.other.SyncQueue;
import de.norlerex.dev.wfc.services.SettingsService;

public class SyncTimer implements Runnable {

    private final SyncQueue syncQueue;
    private final Handler handler;

    public SyncTimer(SyncQueue syncQueue) {
        this.syncQueue = syncQueue;
        handler = new Handler();
    }

    @Override
    public void run() {
        if (!syncQueue.isEmpty()) {
            BugfenderUtils.INSTANCE.logWaitingQueue(this, syncQueue);
        }

        // The isRetrying check keeps the next tick from starting a second retry while a slow one
        // is still running.
        if (!syncQueue.isEmpty() && !syncQueue.isRetrying()) {
            syncQueue.retry();
        }
        // Re-posts every time and reads the interval on each run, so a changed setting takes
        // effect from the next tick.
        handler.postDelayed(this, SettingsService.INSTANCE.getSettings().getSyncInterval());
    }

    public void start() {
        handler.post(this);
    }

    public void restart() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void cancel() {
        handler.removeCallbacks(this);
        // Passing null removes every pending callback and message on this handler, not only this
        // runnable.
        handler.removeCallbacksAndMessages(null);
    }
}
