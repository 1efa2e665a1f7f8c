/*
 * Binds an Order to one swipeable RecyclerView row and wires the row's swipe actions. The
 * constructor looks up the child views once, sets the SwipeLayout drag edges and starts with the
 * expanded area hidden. Each bind call rebuilds the key/value lines from OrderViewHelper, fills
 * the fixed header and then attaches one of two click-handler sets. The constructor flag orderDone
 * chooses which handler set is used and which lines are shown. A row is expanded only when its
 * order equals the adapter's selectedOrder. Pool orders go through handlePoolOrderRequest, which
 * changes the install dates on the order in place and restores them if assignment fails.
 */
package de.norlerex.dev.wfc.gui.viewholders

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import de.norlerex.R
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.enums.SyncState
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity
import de.norlerex.dev.wfc.gui.dialogs.FreeOrderTaskDialogFragment
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.gui.dialogs.OrderDatesDialog
import de.norlerex.dev.wfc.gui.listeners.onclick.ColorPickerOnClickListerner
import de.norlerex.dev.wfc.gui.listeners.onclick.DoneOrderSurfaceOnClickListener
import de.norlerex.dev.wfc.gui.listeners.onclick.OrderSurfaceOnClickListener
import de.norlerex.dev.wfc.gui.listeners.other.OrderSwipeListener
import de.norlerex.dev.wfc.gui.other.SyncView
import de.norlerex.dev.wfc.interfaces.callbacks.IResultCallback
import de.norlerex.dev.wfc.interfaces.other.ExpandableView
import de.norlerex.dev.wfc.kotlin.setBold
import de.norlerex.dev.wfc.kotlin.isNotNullOrBlank
import de.norlerex.dev.wfc.kotlin.setTimeMillis
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.Utils
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager
import de.norlerex.dev.wfc.services.AppService
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.OrderService
import de.norlerex.dev.wfc.services.showDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Objects

/**
 * The layout behind rootViewSwipe must contain llExpanded, or construction fails with the
 * requireNonNull message. expandedColor is used only when expanding open orders. orderDone is
 * fixed for the life of the holder, so one holder never switches between open-order and done-order
 * behaviour.
 */
class NewOrderViewHolderOri(
    private val rootViewSwipe: SwipeLayout,
    val context: Context,
    private val expandedColor: Int = R.color.card_expanded_grey,
    private val orderDone: Boolean = false
) : ExpandableView, RecyclerView.ViewHolder(rootViewSwipe) {

    private val syncView: SyncView
    private val tvOrderDevice: TextView
    private val tvOrderAddress: TextView
    private val tvContactPerson: TextView
    private val tvOrderType: TextView
    private val tvOrderDate: TextView
    private val tvOrderTime: TextView
    private val tvOrderNote: TextView
    private val llFixHeader: LinearLayout
    private val leftColorLens: View
    private val leftCheck: View
    private val leftFreeOrderTaskCheck: View
    private val rightCancel: View
    private val colorView: View
    private val expandedView: LinearLayoutCompat
    /**
     * Reused across binds of recycled rows, and cleared at the start of bind so lines from the
     * previously bound order never carry over.
     */
    private val orderLines = ArrayList<OrderViewHelper.OrderLine>()

    init {
        syncView = rootViewSwipe.findViewById(R.id.img_sync_background)
        tvOrderDevice = rootViewSwipe.findViewById(R.id.tv_order_device)
        tvOrderAddress = rootViewSwipe.findViewById(R.id.tv_order_address)
        tvContactPerson = rootViewSwipe.findViewById(R.id.tvContactPerson)
        tvOrderType = rootViewSwipe.findViewById(R.id.tv_order_type)
        tvOrderDate = rootViewSwipe.findViewById(R.id.tv_order_date)
        tvOrderTime = rootViewSwipe.findViewById(R.id.tv_order_time)
        tvOrderNote = rootViewSwipe.findViewById(R.id.tv_order_note)
        llFixHeader = rootViewSwipe.findViewById(R.id.llFixHeader)

        leftColorLens = rootViewSwipe.findViewById(R.id.star2)
        leftCheck = rootViewSwipe.findViewById(R.id.magnifier2)
        leftFreeOrderTaskCheck = rootViewSwipe.findViewById(R.id.ivFreeOrderTask)
        rightCancel = rootViewSwipe.findViewById(R.id.trash2)
        colorView = rootViewSwipe.findViewById(R.id.view_color)

        // hide the expanded view
        expandedView = Objects.requireNonNull(
            rootViewSwipe.findViewById(R.id.llExpanded),
            "Wurde hier das Falsche Layout verwendet? Layout new_order_overview_item.xml wird hier benötigt!!"
        )
        expandedView.visibility = View.GONE

        // PullOut makes the bottom wrappers slide in beside the surface instead of being uncovered
        // beneath it.
        rootViewSwipe.showMode = SwipeLayout.ShowMode.PullOut

        // Only open orders get the left drag edge, so done orders can be swiped open from the
        // right side only.
        if (!orderDone) {
            rootViewSwipe.addDrag(SwipeLayout.DragEdge.Left, rootViewSwipe.findViewById(R.id.bottom_wrapper))
        }
        rootViewSwipe.addDrag(SwipeLayout.DragEdge.Right, rootViewSwipe.findViewById(R.id.bottom_wrapper_2))

        // handling different events when swiping
        rootViewSwipe.addSwipeListener(OrderSwipeListener())

        // Disallow touch-event interception by the parent for touches on the color lens
        leftColorLens.parent.requestDisallowInterceptTouchEvent(true)
    }

    /**
     * Order matters here: orderLines must be refilled before the header and footer builders read
     * it, and the click-handler step runs last because it can override syncView and colorView
     * state set just above.
     */
    fun bind(order: Order) {
        orderLines.clear()
        orderLines.addAll(OrderViewHelper.createListFromOrder(order))

        // The false passed here is replaced by true for done orders in
        // bindOnClickEventsForDoneOrder.
        syncView.setOrder(order, false)
        colorView.setBackgroundColor(order.hexColorAsInt)
        bindFixedHeader(order)
        bindDynamicHeader(orderLines)
        bindDynamicFooter(orderLines)

        if (orderDone){
            bindOnClickEventsForDoneOrder(order)
        } else {
            bindOnClickEvents(order)
        }
    }

    private fun bindFixedHeader(order: Order) {
        tvOrderDevice.text = createDeviceString(order)
        tvOrderType.text = createOrderTypeString(order)
        tvOrderDate.text = order.dateString
        tvOrderTime.text = order.timeString
        tvOrderAddress.setAddressAndLinkOrGone(createStringForAddress(order))
        tvContactPerson.setTextOrGone(createStringForContactPerson(order))

        createOrderNoteStringAndSetToTextView(order, tvOrderNote)

        // The stored colour has no leading '#', so one is prepended. Color.parseColor throws
        // IllegalArgumentException if the text is not a valid colour, for example "12345".
        val fixAssemblyDateColor = order.fixAssemblyDateColor
        if (!fixAssemblyDateColor.isNullOrBlank()){
            val borderColor = Color.GRAY

            // Fläche des Rechteckes
            val shape = GradientDrawable()

            // Hintergrundfarbe
            shape.setColor(Color.parseColor("#$fixAssemblyDateColor"))

            // Abgerundete Ecken
            shape.cornerRadius = 15F

            // Borders setzen
            shape.setStroke(5, borderColor)

            tvOrderDate.background = shape
        }

        // A recycled TextView would otherwise keep the rounded background from an earlier order
        // that had a colour.
        if (order.fixAssemblyDateColor.isNullOrBlank()){
            // Hintergrund zurücksetzen
            tvOrderDate.background = null
        }
    }

    /**
     * Fills llCollapse, the part that is always visible. Old views are removed first because the
     * holder is recycled. Example: with orderDone true, a line marked OPEN_ORDER is skipped, while
     * ALL and DONE_ORDERS lines are added.
     */
    private fun bindDynamicHeader(orderLines: List<OrderViewHelper.OrderLine>) {
        val rootLayout = rootViewSwipe.findViewById<LinearLayoutCompat>(R.id.llCollapse)
        rootLayout.removeAllViews()
        if (orderLines.isEmpty()) return
        for (orderLine in orderLines.filter { it.showInHeader }) {

            if (orderLine.visibility == OrderViewHelper.Visibility.ALL
                || (orderLine.visibility == OrderViewHelper.Visibility.DONE_ORDERS && orderDone)
                || (orderLine.visibility == OrderViewHelper.Visibility.OPEN_ORDER && !orderDone)) {
                if (orderLine.showButtonWithCustomAction != null) {
                    createButtonWithCustomAction(orderLine, rootLayout)
                } else {
                    createDefaultLine(orderLine, rootLayout)
                }
            }
        }
    }

    /**
     * llExpanded is the same view as expandedView, so these footer lines are seen only while the
     * row is expanded. The filter rules are the same as in the header.
     */
    private fun bindDynamicFooter(orderLines: List<OrderViewHelper.OrderLine>) {
        val rootLayout = rootViewSwipe.findViewById<LinearLayoutCompat>(R.id.llExpanded)
        rootLayout.removeAllViews()
        if (orderLines.isEmpty()) return
        for (orderLine in orderLines.filter { it.showInFooter }) {
            if (orderLine.visibility == OrderViewHelper.Visibility.ALL
                || (orderLine.visibility == OrderViewHelper.Visibility.DONE_ORDERS && orderDone)
                || (orderLine.visibility == OrderViewHelper.Visibility.OPEN_ORDER && !orderDone)) {
                if (orderLine.showButtonWithCustomAction != null) {
                    createButtonWithCustomAction(orderLine, rootLayout)
                } else {
                    createDefaultLine(orderLine, rootLayout)
                }
            }
        }
    }

    /**
     * A line without a name adds nothing. The custom action gets the button and the holder's
     * context only when it is clicked, not at bind time.
     */
    private fun createButtonWithCustomAction(orderLine: OrderViewHelper.OrderLine, rootLayout: LinearLayoutCompat) {
        if (orderLine.name.isNullOrBlank()) return

        val orderLineLayout = View.inflate(context, R.layout.new_order_overview_item_line_button, null)
        val key = orderLineLayout.findViewById<TextView>(R.id.tvKey)
        val button = orderLineLayout.findViewById<Button>(R.id.btn)

        key.text = orderLine.name
        button.setOnClickListener { orderLine.showButtonWithCustomAction?.invoke(button, this.context) }

        rootLayout.addView(orderLineLayout)
    }

    /**
     * A line with a blank value is dropped unless it is a headline, so headlines can appear
     * without a value. setPadding takes pixels, so the 16 gap above a headline does not scale with
     * screen density.
     */
    private fun createDefaultLine(orderLine: OrderViewHelper.OrderLine, rootLayout: LinearLayoutCompat) {
        if (orderLine.value.isNullOrBlank() && !orderLine.nameIsHeadline) return

        val orderLineLayout = View.inflate(context, OrderViewHelper.layoutIdThroughSettings, null)
        val key = orderLineLayout.findViewById<TextView>(R.id.tvKey)
        val value = orderLineLayout.findViewById<TextView>(R.id.tvValue)

        key.text = orderLine.name
        if (orderLine.nameIsHeadline) {
            key.setBold()
            key.setPadding(0, 16, 0, 0)
        }
        value.text = orderLine.value

        rootLayout.addView(orderLineLayout)

        // Runs after the view is added, so the action works on a TextView that is already in the
        // row and whose text is already set.
        orderLine.viewValueActions?.invoke(value)
    }

    /**
     * For done orders the colour strip is hidden, and syncView is set again with true. Deletion is
     * offered only when the sync state is DISABLED. In every other state both side buttons are
     * greyed out and only show the already-syncing toast.
     */
    private fun bindOnClickEventsForDoneOrder(order: Order) {
        colorView.visibility = View.GONE

        rootViewSwipe.surfaceView.setOnClickListener(DoneOrderSurfaceOnClickListener(order))
        syncView.setOrder(order, true)

        if (order.syncState == SyncState.DISABLED) {
            rightCancel.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
            rightCancel.setOnClickListener {
                // The shared activity is cast to Activity for the dialog. If that cast fails, the
                // click throws a ClassCastException.
                val lda = AppService.getInstance().activity
                (showDialog(this, lda as Activity, R.string.delete_order, R.string.delete_done_order, false, R.string.yes, R.string.no, { _, _ ->
                    OrderDataService.delete(order)
                    val orderService = OrderService.getInstance()
                    orderService.doneOrderAdapter?.removeOrder(order)
                }, { _, _ -> }))
            }
            leftCheck.setOnClickListener { Toast.makeText(context, "Reaktivieren des Auftrags nicht möglich", Toast.LENGTH_LONG).show() }
        } else {
            leftCheck.setBackgroundColor(ContextCompat.getColor(context, R.color.dash_grey))
            leftCheck.setOnClickListener { Toast.makeText(context, R.string.already_syncing, Toast.LENGTH_LONG).show() }
            rightCancel.setBackgroundColor(ContextCompat.getColor(context, R.color.dash_grey))
            rightCancel.setOnClickListener { Toast.makeText(context, R.string.already_syncing, Toast.LENGTH_LONG).show() }
        }

        // Done orders always use card_expanded_grey. The constructor's expandedColor is not
        // applied here.
        if (order == OrderService.getInstance().doneOrderAdapter?.selectedOrder) {
            expand(R.color.card_expanded_grey, order)
        } else {
            collapse(R.color.order_white)
        }
        rootViewSwipe.surfaceView.invalidate()
    }

    /**
     * A null installDates keeps the order's current dates; this is the fixed-date path. Otherwise
     * the dialog's start and end replace them before the request is sent. The context must be a
     * ComponentActivity for the loading dialog.
     */
    private fun handlePoolOrderRequest(installDates: OrderDatesDialog.Result?, order: Order) {

        // Bisherige Daten merken, um sie bei einem Fehlschlag zurückzusetzen
        val previousDeviceStartInstallDate = order.startInstallDate
        val previousDeviceEndInstallDate = order.endInstallDate
        if (installDates != null) {

            val newDeviceStartInstallDate = Calendar.getInstance().setTimeMillis(installDates.startInstallDate.time)
            order.startInstallDate = newDeviceStartInstallDate

            val newDeviceEndInstallDate = Calendar.getInstance().setTimeMillis(installDates.endInstallDate.time)
            order.endInstallDate = newDeviceEndInstallDate
        }

        val dialog = LoadingDialog(context as ComponentActivity).show("Auftrag wird disponiert...")

        // The request has three outcomes. An error, or a success with false, puts back the
        // remembered dates and shows an error dialog. Only a true result clears isFromPool, saves
        // the order and reloads the open-order adapter from storage.
        OrderService.getInstance().assumePoolOrders(order, object : IResultCallback<Boolean, String> {
            override fun onError(errorCluster: String) {
                // The loading dialog is hidden first in each branch, so it does not stay on screen
                // under the error dialog.
                dialog.hide()

                // reset previous edit
                order.startInstallDate = previousDeviceStartInstallDate
                order.endInstallDate = previousDeviceEndInstallDate

                showDialog(this, context as Activity, R.string.error, "Auftrag ${order.no} konnte nicht zugewiesen werden.\n\n$errorCluster")
            }

            override fun onSuccess(deleted: Boolean) {
                dialog.hide()

                if (deleted) {
                    order.isFromPool = false
                    OrderDataService.updateOrder(order)

                    val orderService = OrderService.getInstance()
                    // The whole list is reloaded so the row shows the order as no longer coming
                    // from the pool.
                    orderService.orderAdapter?.updateDataSet(OrderDataService.getAllOrders())

                    Toast.makeText(context, "Auftrag erfolgreich zugewiesen.", Toast.LENGTH_LONG).show()
                } else {

                    // reset previous edit
                    order.startInstallDate = previousDeviceStartInstallDate
                    order.endInstallDate = previousDeviceEndInstallDate

                    showDialog(this, context as Activity, R.string.error, "Auftrag ${order.no} konnte nicht zugewiesen werden.")
                }
            }
        })
    }

    /**
     * A missing start date counts as past. Example: a start date of yesterday is before now, so
     * this returns true and the click handler opens OrderDatesDialog instead of assigning
     * directly.
     */
    private fun orderInstallDateIsInPast(order: Order): Boolean {
        val startInstallDate = order.startInstallDate
        return if (startInstallDate != null) {
            startInstallDate.before(Calendar.getInstance())
        } else {
            true
        }
    }

    /**
     * Every view's visibility is set on both branches because a recycled row may still carry the
     * state from a pool or non-pool order bound before. rightCancel starts the process with false
     * and leftCheck with true; a non-null return is an error text shown in a dialog.
     */
    private fun bindOnClickEvents(order: Order) {

        // open the color picker on click
        leftColorLens.setOnClickListener(ColorPickerOnClickListerner(order, this.context))

        // start the process for the order, show an error if it can't be started
        rightCancel.setOnClickListener {
            val error = ProzKonManager.startProcessOrError(context, order, false)
            if (error != null) showDialog(this, context as Activity, R.string.error, error)
        }

        when {

            // Auftrag kommt aus dem Pool
            order.isFromPool -> {
                (leftCheck as ImageView).setImageResource(R.drawable.ic_baseline_groups_24)

                rightCancel.visibility = View.GONE
                leftFreeOrderTaskCheck.visibility = View.GONE
                leftColorLens.visibility = View.GONE
            }
            else -> {

                (leftCheck as ImageView).setImageResource(R.drawable.ic_check_black_48dp)

                rightCancel.visibility = View.VISIBLE
                leftFreeOrderTaskCheck.visibility = View.VISIBLE
                leftColorLens.visibility = View.VISIBLE
            }
        }

        // A pool order with a fixed install date that is not yet past is assigned at once with its
        // current dates. Any other pool order first asks for dates.
        leftCheck.setOnClickListener {
            when {
                order.isFromPool -> {
                    if (order.isFixedInstallDate && !orderInstallDateIsInPast(order)) {
                        handlePoolOrderRequest(null, order)
                    } else {
                        OrderDatesDialog(context as Activity, order) {

                            handlePoolOrderRequest(it, order)
                        }.show()
                    }
                }
                else -> {
                    val error = ProzKonManager.startProcessOrError(context, order, true)
                    if (error != null) showDialog(this, context as Activity, R.string.error, error)
                }
            }
        }

        // The free-task dialog needs a LeftDrawerActivity context. With any other context, the
        // click just hides the button for this bound row.
        leftFreeOrderTaskCheck.setOnClickListener {

            if (context is LeftDrawerActivity) {
                FreeOrderTaskDialogFragment(order, context as ComponentActivity).show(AppService.getInstance().activity.supportFragmentManager, "FreeOrderTaskDialogFragment")
            } else {
                leftFreeOrderTaskCheck.visibility = View.GONE
            }
        }

        rootViewSwipe.surfaceView.setOnClickListener(OrderSurfaceOnClickListener(order))

        if (order == OrderService.getInstance().orderAdapter?.selectedOrder) {
            expand(expandedColor, order)
        } else {
            collapse(R.color.order_white)
        }

        // This block must stay after the listener setup above. When the order is not DISABLED, it
        // replaces the leftCheck and rightCancel listeners set earlier with the already-syncing
        // toast.
        if (order.syncState == SyncState.DISABLED) {
            leftCheck.setBackgroundColor(ContextCompat.getColor(context, R.color.success_green))
            leftCheck.isEnabled = true
            rightCancel.setBackgroundColor(ContextCompat.getColor(context, R.color.red_button))
            rightCancel.isEnabled = true
        } else {
            leftCheck.setBackgroundColor(ContextCompat.getColor(context, R.color.dash_grey))
            leftCheck.setOnClickListener { Toast.makeText(context, R.string.already_syncing, Toast.LENGTH_LONG).show() }
            rightCancel.setBackgroundColor(ContextCompat.getColor(context, R.color.dash_grey))
            rightCancel.setOnClickListener { Toast.makeText(context, R.string.already_syncing, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Done orders show the date of the first device that has one, formatted as German
     * day.month.year hours:minutes. If no device has a date, an empty string goes to
     * setTextOrGone.
     */
    private fun createOrderNoteStringAndSetToTextView(order: Order, textView: TextView) {
        if (orderDone){
            val deviceDateString = order.devices.firstOrNull { it.date != null }?.date
                ?.let { "Durchführung: " +  SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(it.time) }
                .orEmpty()
            textView.setTextOrGone(deviceDateString)

            return
        }

        val orderNote = order.remarkToTechnician
        if (!orderNote.isNullOrBlank()) {
            textView.visibility = View.VISIBLE

            // Leerraum am Anfang und Ende entfernen und aufeinander-
            // folgende \r\n zu einem einzelnen \n zusammenfassen,
            // um unnötige Zeilen im Kommentar zu vermeiden.

            var newStr = orderNote.trim().replace("(\\r\\n)+".toRegex(), "\n")
            Utils.setTextAndMakeActionsUsable(newStr, textView.context, textView)
        } else {
            textView.setTextOrGone("")
        }
    }

    /**
     * Only the first device is looked at. Example: number "D1" with category "Pump" gives "D1 |
     * Pump", number only gives "D1", and category only gives "Pump". With no devices, maintenance
     * orders give an empty string and all others give the no-device text.
     */
    private fun createDeviceString(order: Order): String? {

        return when {
            order.devices.isNotEmpty() -> {
                val firstDevice = order.devices[0]

                when {
                    !firstDevice.no.isNullOrEmpty() -> {
                        when {
                            !firstDevice.category.isNullOrEmpty() -> "${firstDevice.no} | ${firstDevice.category}"
                            else -> "${firstDevice.no}"
                        }
                    }
                    else -> {
                        if (firstDevice.category.isNullOrEmpty()) "Keine Geräteart"
                        else "${firstDevice.category}"
                    }
                }
            }
            order.type.isMaintenance -> ""
            else -> "Kein Gerät"
        }
    }

    /**
     * Maintenance orders get null. Other orders get the branch's short type name joined directly
     * with the type value, or null when the branch or its short name is null.
     */
    private fun createOrderTypeString(order: Order): String? {
        return when {
            order.type.isMaintenance -> null
            else -> order.branch?.getShortTypeName()?.let { branchName -> "$branchName${order.type.value}${
                if (order.type.isMaintenance && order.subType.isNotNullOrBlank() && order.subType != "null") {
                    "\n${order.subType}"
                } else ""
            }" }
        }
    }

    /**
     * The consumer address wins over the contract address. A consumer with a blank name gives ""
     * and does not fall back to the contract name.
     */
    private fun createStringForContactPerson(order: Order): String? {
        val consumer = order.getAddressByType(AddressType.CONSUMER)
        return when {
            consumer != null -> {
                if (!consumer.companyAndCompleteName.isNullOrBlank()) consumer.companyAndCompleteName!! else ""
            }
            else -> {
                val contractAddr = order.getAddressByType(AddressType.CONTRACT)
                when {
                    contractAddr != null -> {
                        if (!contractAddr.companyAndCompleteName.isNullOrBlank()) contractAddr.companyAndCompleteName!! else ""
                    }
                    else -> ""
                }
            }
        }
    }

    /**
     * Uses the same consumer-before-contract choice as the contact person. The chosen address must
     * have a non-null addressString, or the !! throws a NullPointerException.
     */
    private fun createStringForAddress(order: Order): String {
        val consumer = order.getAddressByType(AddressType.CONSUMER)
        return when {
            consumer != null -> consumer.addressString!!
            else -> {
                val contractAddr = order.getAddressByType(AddressType.CONTRACT)
                when {
                    contractAddr != null -> contractAddr.addressString!!
                    else -> ""
                }
            }
        }
    }

    /**
     * The order argument is not used. colorId is a colour resource id, resolved through
     * ContextCompat.
     */
    override fun expand(colorId: Int, order: Order) {
        expandedView.visibility = View.VISIBLE
        rootViewSwipe.setBackgroundColor(ContextCompat.getColor(context, colorId))
    }

    /**
     * Whether or not it was expanded, the row's background is always reset to the given colour, so
     * recycled rows lose the expanded tint.
     */
    override fun collapse(colorId: Int) {
        if (expandedView.visibility != View.GONE) {
            expandedView.visibility = View.GONE
        }
        rootViewSwipe.setBackgroundColor(ContextCompat.getColor(context, colorId))
    }
}
