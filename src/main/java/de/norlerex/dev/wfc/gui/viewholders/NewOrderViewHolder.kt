/*
 * Binds one order to a swipeable card row in a RecyclerView, either as an open order or as a done
 * order. bind rebuilds the order's line list through OrderViewHelper and fills a fixed header with
 * device, type, date, time, address, contact and note. It then inflates the dynamic header lines
 * into the collapse layout and wires swipe buttons and taps according to orderDone, pool
 * membership and sync state. Because holders are recycled, every bind resets the backgrounds,
 * visibilities, listeners and inflated lines left by the previous order. Pool orders are assigned
 * through OrderService: their install dates are changed locally first and restored if the request
 * fails.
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
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import de.norlerex.R
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.enums.SyncState
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity
import de.norlerex.dev.wfc.gui.dialogs.DetailedOrderInfoDialog
import de.norlerex.dev.wfc.gui.dialogs.FreeOrderTaskDialogFragment
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.gui.dialogs.OrderDatesDialog
import de.norlerex.dev.wfc.gui.listeners.onclick.ColorPickerOnClickListerner
import de.norlerex.dev.wfc.gui.listeners.other.OrderSwipeListener
import de.norlerex.dev.wfc.gui.other.SyncView
import de.norlerex.dev.wfc.interfaces.callbacks.IResultCallback
import de.norlerex.dev.wfc.kotlin.isNotNullOrBlank
import de.norlerex.dev.wfc.kotlin.setBold
import de.norlerex.dev.wfc.kotlin.setTimeMillis
import de.norlerex.dev.wfc.model.Address
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.Utils
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager
import de.norlerex.dev.wfc.services.AppService
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.OrderService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.showDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The row's root is a SwipeLayout whose surface shows the order and whose pulled-out wrappers hold
 * the action buttons; orderDone is fixed per holder and selects which set of click handlers bind
 * installs.
 */
class NewOrderViewHolder(
    private val rootViewSwipe: SwipeLayout,
    val context: Context,
    private val expandedColor: Int = R.color.card_expanded_grey,
    val orderDone: Boolean = false
) :
    RecyclerView.ViewHolder(rootViewSwipe) {

    private val syncView: SyncView = rootViewSwipe.findViewById(R.id.img_sync_background)

    private val tvOrderDevice: TextView = rootViewSwipe.findViewById(R.id.tv_order_device)
    private val tvOrderAddress: TextView = rootViewSwipe.findViewById(R.id.tv_order_address)
    private val tvContactPerson: TextView = rootViewSwipe.findViewById(R.id.tvContactPerson)

    private val tvOrderAddressAdditions: TextView = rootViewSwipe.findViewById(R.id.tvOrderAddressAdditions)

    private val tvOrderType: TextView = rootViewSwipe.findViewById(R.id.tv_order_type)
    private val tvOrderDate: TextView = rootViewSwipe.findViewById(R.id.tv_order_date)
    private val tvOrderTime: TextView = rootViewSwipe.findViewById(R.id.tv_order_time)
    private val tvOrderNote: TextView = rootViewSwipe.findViewById(R.id.tv_order_note)

    private val llFixHeader: LinearLayout = rootViewSwipe.findViewById(R.id.llFixHeader)

    /**
     * Swipe actions on the left wrapper: colour picker, check (or pool assignment) and free order
     * task; rightCancel sits on the right wrapper.
     */
    private val leftColorLens = rootViewSwipe.findViewById<View>(R.id.star2)
    private val leftCheck = rootViewSwipe.findViewById<View>(R.id.magnifier2)
    private val leftFreeOrderTaskCheck = rootViewSwipe.findViewById<View>(R.id.ivFreeOrderTask)

    private val rightCancel = rootViewSwipe.findViewById<View>(R.id.trash2)

    private val colorView = rootViewSwipe.findViewById<View>(R.id.view_color)

    /**
     * Kept as a field so the detail dialog opened from this row receives the same lines that built
     * the dynamic header; it is refilled on every bind.
     */
    val orderLines = ArrayList<OrderViewHelper.OrderLine>()

    init {
        rootViewSwipe.showMode = SwipeLayout.ShowMode.PullOut
        if (!orderDone) {
            // Done orders get no left drag edge, so only the right-hand wrapper can be pulled out
            // for them.
            rootViewSwipe.addDrag(
                SwipeLayout.DragEdge.Left,
                rootViewSwipe.findViewById(R.id.bottom_wrapper)
            )
        }
        rootViewSwipe.addDrag(
            SwipeLayout.DragEdge.Right,
            rootViewSwipe.findViewById(R.id.bottom_wrapper_2)
        )

        rootViewSwipe.addSwipeListener(OrderSwipeListener())

        // Disable Vertical Scroll on Color Lens / Color Picker
        leftColorLens.parent.requestDisallowInterceptTouchEvent(true)
    }

    fun bind(order: Order) {
        // Cleared before refilling because a recycled holder would otherwise keep lines from the
        // order it showed before.
        orderLines.clear()
        orderLines.addAll(OrderViewHelper.createListFromOrder(order))

        // Set Background / Row Color
        syncView.setOrder(order, false)
        colorView.setBackgroundColor(order.hexColorAsInt)

        // Orders are matched by their no, so the row the user last tapped (see the surface click
        // listener) is highlighted grey and every other row is reset to white.
        if(OrderService.getInstance().orderAdapter?.selectedOrder?.no == order.no) {
            rootViewSwipe.setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.card_expanded_grey, null))
        } else {
            rootViewSwipe.setBackgroundColor(Color.WHITE)
        }


        // The fixed header must be bound before the click events, because
        // bindOnClickEventsForDoneOrder hides colorView and calls syncView.setOrder again, which
        // overrides the values set above.
        bindFixedHeader(order)
        bindDynamicHeader(orderLines)

        if (orderDone) {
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

        // Address text and its option both come from getRelevantAddress, so they always describe
        // the same address, consumer first.
        tvOrderAddress.setAddressAndLinkOrGone(createStringForAddress(order))
        tvOrderAddressAdditions.setTextOrGone(getRelevantAddress(order)?.option)
        tvContactPerson.setTextOrGone(createStringForContactPerson(order))

        createOrderNoteStringAndSetToTextView(order, tvOrderNote)

        // Color Date when Order has a fix assembly date color
        if (!order.fixAssemblyDateColor.isNullOrBlank()) {
            val shape = GradientDrawable()
            // The stored colour is prefixed with "#", so a value such as FF0000 becomes #FF0000;
            // Color.parseColor throws IllegalArgumentException on text it cannot parse.
            shape.setColor(Color.parseColor("#${order.fixAssemblyDateColor}"))
            shape.cornerRadius = 15F
            shape.setStroke(5, Color.GRAY)
            tvOrderDate.background = shape
        }
        // Clearing the background in the blank case is needed because a recycled date view would
        // otherwise keep the coloured shape of an earlier order.
        if (order.fixAssemblyDateColor.isNullOrBlank()) {
            tvOrderDate.background = null
        }
    }

    private fun bindDynamicHeader(orderLines: List<OrderViewHelper.OrderLine>) {
        val collapseLayout = rootViewSwipe.findViewById<LinearLayoutCompat>(R.id.llCollapse)
        // Lines are inflated fresh on each bind, so the previous order's lines must be removed
        // first or they would pile up.
        collapseLayout.removeAllViews()

        if (orderLines.isEmpty()) return

        // Only header lines are shown. ALL lines appear in both kinds of holder, DONE_ORDERS lines
        // only when orderDone is true and OPEN_ORDER lines only when it is false.
        orderLines.filter { it.showInHeader }.forEach { orderLine ->
            if (orderLine.visibility == OrderViewHelper.Visibility.ALL
                || (orderLine.visibility == OrderViewHelper.Visibility.DONE_ORDERS && orderDone)
                || (orderLine.visibility == OrderViewHelper.Visibility.OPEN_ORDER && !orderDone)) {
                if (orderLine.showButtonWithCustomAction != null) {
                    createButtonWithCustomAction(orderLine, collapseLayout)
                } else {
                    createDefaultLine(orderLine, collapseLayout)
                }
            }
        }
    }

    private fun createButtonWithCustomAction(orderLine: OrderViewHelper.OrderLine, rootLayout: LinearLayoutCompat) {
        // A button line with a blank name is skipped entirely, and no view is inflated for it.
        if (orderLine.name.isBlank()) return

        val lineView = View.inflate(context, R.layout.new_order_overview_item_line_button, null)

        val keyView = lineView.findViewById<TextView>(R.id.tvKey)
        val button = lineView.findViewById<Button>(R.id.btn)

        keyView.text = orderLine.name

        button.setOnClickListener {
            // The custom action runs on each click with the tapped button and the holder's
            // context, not at bind time.
            orderLine.showButtonWithCustomAction?.invoke(button, context)
        }

        rootLayout.addView(lineView)
    }

    private fun createDefaultLine(orderLine: OrderViewHelper.OrderLine, rootLayout: LinearLayoutCompat) {
        // Skip empty, unless headline
        if(orderLine.value.isBlank() && !orderLine.nameIsHeadline) return

        // The layout comes from OrderViewHelper.layoutIdThroughSettings and must contain tvKey and
        // tvValue, or findViewById returns null.
        val lineView = View.inflate(context, OrderViewHelper.layoutIdThroughSettings, null)

        val keyView = lineView.findViewById<TextView>(R.id.tvKey)
        val valueView = lineView.findViewById<TextView>(R.id.tvValue)

        keyView.text = orderLine.name

        // Adjust Styling for Headline
        if(orderLine.nameIsHeadline) {
            keyView.setBold()
            keyView.setPadding(0, 16, 0, 0)
        }

        // Any line whose name contains this literal gets its value through
        // Utils.setTextAndMakeActionsUsable, the same path the open-order note uses, instead of a
        // plain text assignment.
        if(orderLine.name.contains("Anmerkung für Monteur")) {
            Utils.setTextAndMakeActionsUsable(orderLine.value.toString(), context, valueView)
        } else {
            valueView.text = orderLine.value
        }

        rootLayout.addView(lineView)

        // The value actions run after the view has been added and after its text is set, so they
        // see the final value.
        orderLine.viewValueActions?.invoke(valueView)
    }

    private fun bindOnClickEventsForDoneOrder(order: Order) {
        colorView.visibility = View.GONE
        // Unlike the open-order handler, this tap does not set the adapter's selectedOrder, so a
        // done row never gets the grey highlight.
        rootViewSwipe.surfaceView.setOnClickListener { DetailedOrderInfoDialog.showDialog(context, order, orderLines, orderDone, this) }

        syncView.setOrder(order, true)

        // Deleting and the reactivation message are only available while the order's sync state is
        // DISABLED; in any other state both buttons turn grey and just show the already-syncing
        // toast.
        if (order.syncState == SyncState.DISABLED) {
            rightCancel.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
            rightCancel.setOnClickListener {
                // Deletion asks for confirmation first. Only the positive answer removes the
                // order, from storage and from the done-order adapter, and the negative answer
                // does nothing.
                showDialog(this, AppService.getInstance().activity, R.string.delete_order, R.string.delete_done_order, false, R.string.yes, R.string.no, { _, _ ->
                    OrderDataService.delete(order)
                    OrderService.getInstance().doneOrderAdapter?.removeOrder(order)
                }, { _, _ -> })
            }

            leftCheck.setOnClickListener { Toast.makeText(context, "Reaktivieren des Auftrags nicht möglich", Toast.LENGTH_LONG).show() }
        } else {
            // Deactivate Buttons When Syncing
            leftCheck.setBackgroundColor(ContextCompat.getColor(context, R.color.dash_grey))
            leftCheck.setOnClickListener {
                Toast.makeText(
                    context,
                    R.string.already_syncing,
                    Toast.LENGTH_LONG
                ).show()
            }

            rightCancel.setBackgroundColor(ContextCompat.getColor(context, R.color.dash_grey))
            rightCancel.setOnClickListener {
                Toast.makeText(
                    context,
                    R.string.already_syncing,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // Redraws the surface so the changed button colours and visibilities show at once.
        rootViewSwipe.surfaceView.invalidate()

        showOrderDetailsWhenSelected(order)
    }

    /**
     * Called either with the result of OrderDatesDialog or with null when the order's fixed
     * install dates are to be kept.
     */
    fun handlePoolOrderRequest(datesDialogResult: OrderDatesDialog.Result?, order: Order) {
        // The original dates are saved so both failure paths in the callback can put them back on
        // the order.
        val orignalStartInstallDate = order.startInstallDate
        val orignalEndInstallDate = order.endInstallDate

        // install dates from dialog
        if(datesDialogResult != null) {
            // A null dialog result keeps both install dates, so the request is sent with the
            // fixed dates.
            order.startInstallDate = Calendar.getInstance().setTimeMillis(datesDialogResult.startInstallDate.time)
            // The dates are written onto the order before the request, because assumePoolOrders
            // receives the order itself and takes the install dates from it.
            order.endInstallDate = Calendar.getInstance().setTimeMillis(datesDialogResult.endInstallDate.time)
        } else {
            order.startInstallDate = orignalStartInstallDate
            order.endInstallDate = orignalEndInstallDate
        }

        // Requires the context to be a ComponentActivity; any other context throws
        // ClassCastException here.
        val loading = LoadingDialog(context as ComponentActivity).show("Auftrag wird disponiert...")

        // Both callbacks hide the loading dialog first, so it disappears whether the request ends
        // in an error, a refusal or success.
        OrderService.getInstance().assumePoolOrders(order, object : IResultCallback<Boolean, String> {
            override fun onError(message: String) {
                loading.hide()

                // Reset local data
                order.startInstallDate = orignalStartInstallDate
                order.endInstallDate = orignalEndInstallDate

                showDialog(this, context as Activity, R.string.error,
                    "Auftrag ${order.no} konnte nicht zugewiesen werden.\n\n${message}")
            }

            override fun onSuccess(success: Boolean) {
                loading.hide()

                if (success) {
                    // On success the order stops being a pool order, is saved, and the open-order
                    // adapter is refilled from all stored orders, so the next bind shows the
                    // normal check, cancel, free-task and colour buttons.
                    order.isFromPool = false
                    OrderDataService.updateOrder(order)
                    OrderService.getInstance().orderAdapter?.updateDataSet(OrderDataService.getAllOrders())
                    Toast.makeText(context, "Auftrag erfolgreich zugewiesen.", Toast.LENGTH_LONG).show()
                } else {
                    // Reset local data
                    order.startInstallDate = orignalStartInstallDate
                    order.endInstallDate = orignalEndInstallDate

                    showDialog(this, context as Activity, R.string.error, "Auftrag ${order.no} konnte nicht zugewiesen werden.")
                }
            }
        })
    }

    fun orderInstallDateIsInPast(order: Order): Boolean {
        // An order with no start install date counts as in the past, which makes the check button
        // ask for dates.
        return order.startInstallDate?.before(Calendar.getInstance()) ?: true
    }

    private fun bindOnClickEvents(order: Order) {
        // The listeners are reassigned on every bind, which replaces the already-syncing toasts a
        // recycled holder may still carry from an earlier order.
        leftColorLens.setOnClickListener(ColorPickerOnClickListerner(order, context))

        rightCancel.setOnClickListener {
            // startProcessOrError returns an error text or null. Cancel passes false and check
            // passes true; only a non-null result leads to a dialog.
            val error = ProzKonManager.startProcessOrError(context, order, false)

            if (error != null) {
                showDialog(this, context as Activity, R.string.error, error)
            }
        }

        // Both branches set every visibility explicitly so that a recycled row does not keep the
        // hidden buttons of a pool order.
        if(order.isFromPool) {
            (leftCheck as ImageView).setImageResource(R.drawable.ic_baseline_groups_24)
            rightCancel.visibility = View.GONE
            leftFreeOrderTaskCheck.visibility = View.GONE
            leftColorLens.visibility = View.GONE
        } else {
            (leftCheck as ImageView).setImageResource(R.drawable.ic_check_black_48dp)
            rightCancel.visibility = View.VISIBLE
            leftFreeOrderTaskCheck.visibility = View.VISIBLE
            leftColorLens.visibility = View.VISIBLE
        }

        leftCheck.setOnClickListener {
            if(order.isFromPool) {
                // Dates are asked for when the order has no fixed install date or its start lies
                // in the past. Otherwise the request is sent at once with the fixed dates.
                if (!order.isFixedInstallDate || orderInstallDateIsInPast(order)) {
                    OrderDatesDialog(it.context as Activity, order) { result -> handlePoolOrderRequest(result, order) }.show()
                } else {
                    handlePoolOrderRequest(null, order)
                }
            } else {
                val error = ProzKonManager.startProcessOrError(context, order, true)

                if (error != null) {
                    showDialog(this, context as Activity, R.string.error, error)
                }
            }
        }

        leftFreeOrderTaskCheck.setOnClickListener {
            // The free-task dialog is only shown when the holder's context is a
            // LeftDrawerActivity; in any other context the first tap hides the button instead.
            if (context is LeftDrawerActivity) {
                FreeOrderTaskDialogFragment(order, context)
                    .show(AppService.getInstance().activity.supportFragmentManager,"FreeOrderTaskDialogFragment")
            } else {
                leftFreeOrderTaskCheck.visibility = View.GONE
            }
        }

        rootViewSwipe.surfaceView.setOnClickListener {
            // Marks this order as selected before opening the details, so the next bind of this
            // row paints it grey.
            OrderService.getInstance().orderAdapter?.selectedOrder = order
            DetailedOrderInfoDialog.showDialog(it.context, order, orderLines, orderDone, this)
        }

        // This block runs after the listeners above, so in any sync state other than DISABLED it
        // replaces the check and cancel handlers with the already-syncing toast.
        if (order.syncState == SyncState.DISABLED) {
            leftCheck.setBackgroundColor(ContextCompat.getColor(context, R.color.success_green))
            leftCheck.isEnabled = true

            rightCancel.setBackgroundColor(ContextCompat.getColor(context, R.color.red_button))
            rightCancel.isEnabled = true
        } else {
            // Deactivate Buttons When Syncing
            leftCheck.setBackgroundColor(ContextCompat.getColor(context, R.color.dash_grey))
            leftCheck.setOnClickListener {
                Toast.makeText(
                    context,
                    R.string.already_syncing,
                    Toast.LENGTH_LONG
                ).show()
            }

            rightCancel.setBackgroundColor(ContextCompat.getColor(context, R.color.dash_grey))
            rightCancel.setOnClickListener {
                Toast.makeText(
                    context,
                    R.string.already_syncing,
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        showOrderDetailsWhenSelected(order)
    }

    private fun createOrderNoteStringAndSetToTextView(order: Order, textView: TextView) {
        // Making the note selectable and focusable lets the user select and copy its text.
        textView.setTextIsSelectable(true)
        textView.isFocusableInTouchMode = true
        textView.isFocusable = true

        if(orderDone) {
            val devices = order.devices
            // For done orders the note shows the date of the first device that has one, formatted
            // dd.MM.yyyy HH:mm; without such a date the text is empty and the view is hidden.
            val date = devices.find { d -> d.date != null }?.date
            var finalText = ""

            if (date != null) {
                val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
                finalText = "Durchführung: ${format.format(date.time)}"
            }

            textView.setTextOrGone(finalText)
            return
        }

        val remarkToTechnician = order.remarkToTechnician

        if (remarkToTechnician.isNullOrBlank()) {
            textView.setTextOrGone("")
            return
        }

        textView.visibility = View.VISIBLE

        // Trim, replace multiple linebreaks with one, maybe limit
        val finalText = remarkToTechnician
            .trim()
            .replace(Regex("(\\r\\n)+"), "\n")
            .let {
                // With the limit on, a remark of 150 or more characters keeps its first 150
                // characters and gets "..." appended.
                if(SettingsService.settings.isLimitRemarkToTechnician) {
                    "${it.take(150)}${if (it.length >= 150) "..." else ""}"
                } else { it }
            }

        Utils.setTextAndMakeActionsUsable(finalText, context, textView)
    }

    /**
     * Only the first device is used. For example, number A1 with category X gives "A1 | X", number
     * A1 without a category gives "A1", and neither gives "Keine Geräteart".
     */
    private fun createDeviceString(order: Order): String {
        return if (order.devices.isNotEmpty()) {
            val firstDevice = order.devices[0]
            if (!firstDevice.no.isNullOrEmpty()) {
                if (!firstDevice.category.isNullOrEmpty()) firstDevice.no + " | " + firstDevice.category
                else firstDevice.no
            } else {
                if (!firstDevice.category.isNullOrEmpty()) firstDevice.category
                else "Keine Geräteart"
            }
        } else {
            // No placeholder text for maintenance orders
            if(order.type.isMaintenance) "" else "Kein Gerät"
        }
    }

    /**
     * Returns null for maintenance orders and for orders without a branch. Otherwise the branch's
     * short type name and the type value are concatenated with no separator, so W and 3 give "W3".
     */
    private fun createOrderTypeString(order: Order): String? {
        // No type string for maintenance orders
        if(order.type.isMaintenance) return null

        val shortTypeName = order.branch?.getShortTypeName() ?: return null

        return shortTypeName + order.type?.value + (if(order.type.isMaintenance && order.subType.isNotNullOrBlank() && order.subType != "null") "\n${order.subType}" else "")
    }

    /**
     * A consumer address wins even when its name is blank. In that case the result is "" and the
     * contract address is not consulted.
     */
    private fun createStringForContactPerson(order: Order): String {
        val consumerAddress = order.getAddressByType(AddressType.CONSUMER)
        if (consumerAddress != null) {
            return if(consumerAddress.companyAndCompleteName.isNotBlank()) consumerAddress.companyAndCompleteName else ""
        }

        val contractAddress = order.getAddressByType(AddressType.CONTRACT)
        if (contractAddress != null) {
            if(contractAddress.companyAndCompleteName.isNotBlank()) return contractAddress.companyAndCompleteName
        }

        return ""
    }

    private fun createStringForAddress(order: Order): String {
        return getRelevantAddress(order)?.addressString ?: ""
    }

    /**
     * Returns null when the order has neither a consumer nor a contract address, which leaves the
     * address text empty and hides the address-option view.
     */
    private fun getRelevantAddress(order: Order): Address? {
        // Consumer address first, contract address as fallback
        return order.getAddressByType(AddressType.CONSUMER)
        ?: order.getAddressByType(AddressType.CONTRACT)
    }

    private fun showOrderDetailsWhenSelected(order: Order) {
    }
}
