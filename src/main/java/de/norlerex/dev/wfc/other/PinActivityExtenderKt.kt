/*
 * Runs OrderDataService.deleteDoneOrdersOlderThan while timing it, and logs the number of deleted
 * orders and the milliseconds taken.
 */
package de.norlerex.dev.wfc.other

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.gui.activities.PinActivity
import de.norlerex.dev.wfc.kotlin.measureTimeMillisAndReturn
import de.norlerex.dev.wfc.services.OrderDataService

fun PinActivity.deleteOldAndFinishedOrders() {
    val deleteResultWithTime = measureTimeMillisAndReturn { OrderDataService.deleteDoneOrdersOlderThan() }
    // Nothing is logged when no orders were deleted.
    if (deleteResultWithTime.result != 0) {
        val deleted = deleteResultWithTime.result
        val ms = deleteResultWithTime.timeMillis

        Bugfender.i(
            TAG,
            "Es wurden $deleted abgeschlossene Aufträge gelöscht, nachdem Sie seit min. 14 Tagen nicht mehr verändert wurden innerhalb ${ms}ms."
        )
    }
}
