/*
 * Builds and shows an order detail dialog with start buttons and a footer of order lines.
 * showDialog ignores calls that come within 500 ms of the last accepted one and does nothing for
 * an Activity that is finishing. The positive button either assigns a pool order through
 * NewOrderViewHolder, directly or after OrderDatesDialog picks a date, or starts a positive
 * process through ProzKonManager. The negative button starts a negative process. bindDynamicFooter
 * filters the order lines and sends each one to a button row or a key/value row. The only state
 * kept between calls is the timestamp of the last accepted call.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.gui.viewholders.NewOrderViewHolder
import de.norlerex.dev.wfc.gui.viewholders.OrderViewHelper
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.makeInvisible
import de.norlerex.dev.wfc.kotlin.setBold
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.Utils
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager
import de.norlerex.dev.wfc.services.showDialog

object DetailedOrderInfoDialog {

    /**
     * Time in milliseconds of the last accepted call; because this is an object, all callers share
     * it.
     */
    private var showDialog = 0L

    fun showDialog(
        context: Context,
        order: Order,
        orderLines: MutableList<OrderViewHelper.OrderLine>,
        orderDone: Boolean,
        newOrderViewHolder: NewOrderViewHolder
    ) {
        // Example: a call at 1000 ms and another at 1300 ms give a difference of 300, which is
        // under 500, so the second call is logged and dropped. The timestamp is updated only for
        // calls that pass this check.
        if (System.currentTimeMillis() - showDialog < 500L) {
            Bugfender.e(getTAG(this), "Wird mehrmals aufgerufen?!")
            return
        }
        showDialog = System.currentTimeMillis()

        // Dialog nicht anzeigen, wenn die Activity bereits beendet wird
        if (context is Activity) {
            if (context.isFinishing) {
                Bugfender.e(getTAG(this), "Activity is finishing. Dialog wird nicht angezeigt...")
                return
            }
        }

        // The cast needs the layout root to be a LinearLayoutCompat, because bindDynamicFooter is
        // an extension on that type; any other root type throws here.
        val contentView = inflate(context, R.layout.detailed_order_info_dialog) as LinearLayoutCompat

        val dialog: AlertDialog = AlertDialog.Builder(context)
            .setView(contentView)
            .setCancelable(true)
            .create()

        val btnStartPositive: Button = contentView.findViewById(R.id.btnStartPositive)
        // Done orders get no positive action at all; pool orders keep the button but relabel it to
        // assign.
        if (orderDone) {
            btnStartPositive.visibility = View.GONE
        } else {
            if (order.isFromPool) {
                btnStartPositive.text = "Zuweisen"
            }
            btnStartPositive.setOnClickListener {
                // The detail dialog closes before any follow-up dialog opens or any process
                // starts.
                dialog.dismiss()

                if (order.isFromPool) {
                    // Fixer Termin, der nicht in der Vergangenheit liegt, wird direkt übernommen,
                    // sonst wird der Termin über den OrderDatesDialog gewählt
                    if (order.isFixedInstallDate && !newOrderViewHolder.orderInstallDateIsInPast(order)) {
                        newOrderViewHolder.handlePoolOrderRequest(null, order)
                    } else {
                        // This cast requires context to be an Activity; any other Context throws
                        // when the button is tapped.
                        OrderDatesDialog(context as Activity, order) { installDate ->
                            newOrderViewHolder.handlePoolOrderRequest(installDate, order)
                        }.show()
                    }
                } else {
                    // A non-null result is shown as an error dialog through showDialog, anchored
                    // on the button; a null result shows nothing.
                    ProzKonManager.startProcessOrError(context, order, positiveCase = true)?.let {
                        showDialog(btnStartPositive, context as Activity, R.string.error, it)
                    }
                }
            }
        }

        val btnStartNegative: Button = contentView.findViewById(R.id.btnStartNegative)
        //Wenn der Auftrag noch offen ist und nicht aus dem Pool stammt, können wir eine negative Prozesskondition anbieten
        if (orderDone.not() && order.isFromPool.not()) {
            btnStartNegative.setOnClickListener {
                dialog.dismiss()

                ProzKonManager.startProcessOrError(context, order, positiveCase = false)?.let {
                    showDialog(btnStartNegative, context as Activity, R.string.error, it)
                }
            }
        } else {
            btnStartNegative.makeInvisible()
        }

        val colourView: View = contentView.findViewById(R.id.view)
        // hexColorAsInt is used directly as an ARGB colour int for the coloured strip.
        colourView.setBackgroundColor(order.hexColorAsInt)

        // The footer is bound before show(), so its rows are present when the dialog first
        // appears.
        contentView.bindDynamicFooter(orderLines, orderDone)
        dialog.show()
    }

    /**
     * Adds rows to llExpanded for lines where showInFooter is true and the visibility matches the
     * order state: ALL always matches, DONE_ORDERS only when orderDone is true, and OPEN_ORDER
     * only when it is false. Example: an OPEN_ORDER line on a done order is skipped. Lines that
     * carry a custom action become button rows; all other lines become key/value rows.
     */
    private fun LinearLayoutCompat.bindDynamicFooter(
        orderLines: MutableList<OrderViewHelper.OrderLine>,
        orderDone: Boolean
    ) {
        val expandableDynamicFooterRoot: LinearLayoutCompat = findViewById(R.id.llExpanded)

        // alte Einträge entfernen, damit keine doppelten Items entstehen
        expandableDynamicFooterRoot.removeAllViews()

        // Returns only after clearing, so an empty list leaves the footer empty instead of keeping
        // old rows.
        if (orderLines.isEmpty()) return

        orderLines
            .filter { it.showInFooter }
            .forEach { orderLine ->
                if (orderLine.visibility == OrderViewHelper.Visibility.ALL ||
                    (orderLine.visibility == OrderViewHelper.Visibility.DONE_ORDERS && orderDone) ||
                    (orderLine.visibility == OrderViewHelper.Visibility.OPEN_ORDER && orderDone.not())
                ) {
                    if (orderLine.showButtonWithCustomAction != null) {
                        createButtonWithCustomAction(orderLine, expandableDynamicFooterRoot)
                    } else {
                        createDefaultLine(orderLine, expandableDynamicFooterRoot)
                    }
                }
            }
    }

    /**
     * Rows with a blank name are dropped. When tapped, the action receives the row's button and
     * the dialog layout's context.
     */
    private fun createButtonWithCustomAction(orderLine: OrderViewHelper.OrderLine, rootLayout: LinearLayoutCompat) {
        if (orderLine.name.isBlank()) return

        val newLine = View.inflate(rootLayout.context, R.layout.new_order_overview_item_line_button, null)
        val tvKey: TextView = newLine.findViewById(R.id.tvKey)
        val btn: Button = newLine.findViewById(R.id.btn)
        tvKey.text = orderLine.name

        btn.setOnClickListener {
            // nutzt den Context des Dialog-Layouts
            orderLine.showButtonWithCustomAction?.invoke(btn, rootLayout.context)
        }

        rootLayout.addView(newLine)
    }

    private fun createDefaultLine(orderLine: OrderViewHelper.OrderLine, rootLayout: LinearLayoutCompat) {
        // Zeilen ohne Wert überspringen, außer es handelt sich um eine Überschrift
        if (orderLine.value.isBlank() && orderLine.nameIsHeadline.not()) return

        // The row layout is chosen through OrderViewHelper.layoutIdThroughSettings, so every
        // layout it can return must contain tvKey and tvValue.
        val newLine = View.inflate(rootLayout.context, OrderViewHelper.layoutIdThroughSettings, null)
        val tvKey: TextView = newLine.findViewById(R.id.tvKey)
        val tvValue: TextView = newLine.findViewById(R.id.tvValue)
        tvKey.text = orderLine.name

        if (orderLine.nameIsHeadline) {
            tvKey.setBold()
            // setPadding takes raw pixels, so headlines get 16 px of top spacing whatever the
            // screen density.
            tvKey.setPadding(0, 16, 0, 0)
        }

        // The line is recognised by a substring of its name; only these lines go through
        // Utils.setTextAndMakeActionsUsable, and all others get plain text.
        if (orderLine.name.contains("Anmerkung für Monteur")) {
            //Zeigt den Text der Anmerkung und macht enthaltene Aktionen nutzbar
            Utils.setTextAndMakeActionsUsable(orderLine.value.toString(), rootLayout.context, tvValue)
        } else {
            tvValue.text = orderLine.value
        }

        rootLayout.addView(newLine)
        // viewValueActions runs after the row is added and receives the value TextView, so it can
        // change the view that is already shown.
        orderLine.viewValueActions?.invoke(tvValue)
    }
}
