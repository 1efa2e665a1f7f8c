/*
 * Handles pull-to-refresh on the order list. onRefresh starts an OrderService sync only when no
 * download or data update is running and the last sync is more than 30 seconds old. Otherwise it
 * just stops the spinner, or registers itself as the callback while a sync is running.
 * onRefreshFinished is the shared exit for both the refresh callback and a 15-second timeout, and
 * it resets the grouping adapter's selection and expansion before syncing calendar events.
 */
package de.norlerex.dev.wfc.gui.listeners.other

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.adapters.GroupingAdapter
import de.norlerex.dev.wfc.interfaces.callbacks.RefreshFinishedCallback
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.AppService
import de.norlerex.dev.wfc.services.CalendarService
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.OrderService

/**
 * Aktionen, während die SwipeToRefresh-Animation beim ungeduldigen User
 */
class OrderOnRefreshListener(private val swipeRefreshLayout: SwipeRefreshLayout) :
    SwipeRefreshLayout.OnRefreshListener, RefreshFinishedCallback {

    private val context: Context = swipeRefreshLayout.context

    /**
     * Time of the last "already up to date" toast in milliseconds; the starting value of 0 lets
     * the first toast show at once.
     */
    private var lastToast: Long = 0

    override fun onRefresh() {
        if (!OrderService.getInstance().isDownloading && !OrderDataService.isUpdatingData) {
            // Example: if the last sync was 20 seconds ago, the difference is 20000 ms, which is
            // not above 30000, so the else branch runs and no new sync starts.
            if (System.currentTimeMillis() - OrderService.getInstance().getLastSync(context) > 30 * 1000) {
                Bugfender.d(getTAG(this), "Manueller Sync gestartet (Pull to Update)")
                OrderService.getInstance().refreshOrders(context, this)
                // Wenn nach 15 Sekunden der Refresh nicht abgeschlossen ist, wird dieser zwangsweise beendet.
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        // The timeout acts only while the spinner is still on, so a sync that
                        // already called onRefreshFinished is not finished a second time.
                        if (swipeRefreshLayout.isRefreshing) {
                            Bugfender.w(getTAG(this), "Manueller Sync wurde nach 15 Sekunden noch nicht beendet. Ladeanzeige wird nun Zwangsbeendet.")
                            onRefreshFinished()
                        }
                    } catch (e: Exception) {
                        Bugfender.e(getTAG(this), Log.getStackTraceString(e))
                    }
                }, 15 * 1000L)
            } else {
                // Limits the toast to one every 3 seconds when the user keeps pulling.
                if (System.currentTimeMillis() - lastToast > 3000) {
                    Toast.makeText(
                        context,
                        R.string.data_already_up_to_date,
                        Toast.LENGTH_LONG
                    ).show()
                    lastToast = System.currentTimeMillis()
                }

                OrderService.getInstance().setRefreshFinishedCallback(this)
                swipeRefreshLayout.isRefreshing = false
            }
        } else {
            // A sync or data update is already running, so the spinner is left on and this
            // listener is registered as the refresh-finished callback.
            OrderService.getInstance().setRefreshFinishedCallback(this)
        }
    }

    override fun onRefreshFinished() {
        Bugfender.d(getTAG(this), "Manueller Sync wird abgeschlossen und beendet. (Wird der 15 Sekunden Log angezeigt, ist das hier kein erfolgreicher Abschluss, sondern eine Zwangs-Beendung!")
        swipeRefreshLayout.isRefreshing = false
        // Clears the active group, its key and the expanded items, so no group stays marked active
        // or expanded after the refresh.
        GroupingAdapter.active = null
        GroupingAdapter.activeKey = null
        OrderService.getInstance().groupingAdapter.expandedItems.clear()
        val calendarService = CalendarService.getInstance()
        // Calendar events are synced only while the calendar service is active; the cast to
        // Activity? lets a null activity pass through.
        if (calendarService.isActive) {
            calendarService.syncAllEvents(AppService.getInstance().activity as Activity?)
        }
    }
}
