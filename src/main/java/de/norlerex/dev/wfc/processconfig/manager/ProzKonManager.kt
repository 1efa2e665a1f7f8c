/*
 * Starts and cancels the processing of an order. startProcessOrError vibrates and checks that
 * local process configurations exist and that one matches the order. It then marks the order as
 * selected, stores backup data and opens ProcessConfigurationActivityV2 with the order id and a
 * positive/negative flag. It returns a user-facing error message when a check fails, or null on
 * success. cancelProcess either restores the backup and deletes the order's images, or saves the
 * order, showing an error dialog if saving throws.
 */
package de.norlerex.dev.wfc.processconfig.manager

import android.content.Context
import android.content.Intent
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.kotlin.vibrate
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.OrderService
import de.norlerex.dev.wfc.services.showErrorDialogJ

object ProzKonManager {

    /**
     * @param positiveCase false -> negative Auftragsbearbeitung wird gestartet
     */
    fun startProcessOrError(context: Context, order: Order, positiveCase: Boolean): String? {

        context.vibrate(vibrateLong = if (positiveCase) 0 else 1)

        // region check if pc exists and has data
        val possiblePcError = order.checkPCs(context)
        // This returns before any state changes, so a failed check leaves the selection and backup
        // untouched.
        if (possiblePcError != null) return possiblePcError
        // endregion

        // region set order as selected
        OrderService.getInstance().orderAdapter?.selectedOrder = order
        // endregion

        Bugfender.i(this.getTAG(), "Starte Auftragsbearbeitung: ${order.no} (${if (positiveCase) "Positiv" else "Negativ"})")

        // region start activity
        val intent = Intent(context, ProcessConfigurationActivityV2::class.java)
        intent.putExtra("orderId", order.id)
        intent.putExtra("positive", positiveCase)

        // Saved before launching; cancelProcess calls resetDataFromBackUp for the same order when
        // data is discarded.
        OrderDataService.addBackUpData(order)

        context.startActivity(intent)
        // endregion

        return null
    }

    fun cancelProcess(order: Order?, deleteData: Boolean, activityV2: ProcessConfigurationActivityV2){
        // A null order makes cancelling do nothing.
        if (order == null) return

        if (deleteData) {
            OrderDataService.resetDataFromBackUp(order)
            ImageDataService.getInstance().deleteByOrder(order)
        } else {
            try {
                DBHelper.updateOrder(order)
            } catch (ex: IllegalArgumentException){
                showErrorDialogJ(
                    activityV2,
                    title = "Auftrag nicht gefunden",
                    summary = "Die Auftragsdaten konnten nicht gespeichert werden, da der Auftrag in der Zwischenzeit entzogen wurde. \n(${ex.message})"
                )
            } catch (ex: Exception){
                showErrorDialogJ(
                        activityV2,
                        title = "Fehler beim Speichern",
                        summary = "Beim Speichern der Auftragsdaten ist ein Fehler aufgetreten. -> ${ex.message}"
                )
            }
        }
    }

    private fun Order.checkPCs(context: Context): String?{
        // The checks run in order, first for no stored configurations at all, then for none
        // matching this order, and the first failing message is returned.
        return if (DBHelper.localPcStoredCount() <= 0) {
            "Es sind noch keine lokalen Prozesskonfigurationen vorhanden. Bitte synchronisieren Sie die Daten über eine aktive Internetverbindung."
        } else if (DBHelper.getPcForOrder(this) == null) {
            // The logged message also names the customer, while the message returned to the user
            // names only the order type.
            val msg = "Es existiert keine PC für die Auftragsart \"$type\" und den Kunden \"${LoginService.getInstance().getLoginSafe(context).customer.name}\""
            Bugfender.w(this@ProzKonManager.getTAG(), msg)
            "Für die Auftragsart $type existiert keine lokale Prozesskonfiguration.\nBitte wenden Sie sich ggf. an den Support."
        } else {
            null
        }
    }
}
