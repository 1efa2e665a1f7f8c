/*
 * Keeps the app's orders in an ObjectBox box of OrderData rows. Each row holds an Order serialized
 * to JSON with the custom Gson converters, plus the order's color, sync state, done flag and an
 * optional backup copy. Reading converts a row back by parsing the JSON and overlaying the stored
 * color and sync state, so those two columns win over the values inside the JSON. insertOrders
 * merges the server's order list into the box; isUpdatingData and coloredOrders let colors set
 * during that merge be reapplied afterwards through colorOrdersDelayed. DatabaseService.init must
 * have run before this object is first touched, because the box is taken from its store on
 * initialization.
 */
package de.norlerex.dev.wfc.services

import com.bugfender.sdk.Bugfender
import com.google.gson.GsonBuilder
import de.norlerex.R
import de.norlerex.dev.wfc.converter.AddressTypeConverter
import de.norlerex.dev.wfc.converter.BranchConverter
import de.norlerex.dev.wfc.converter.CalendarConverter
import de.norlerex.dev.wfc.converter.CheckListElementConverter
import de.norlerex.dev.wfc.converter.ChecklistItemElementConverter
import de.norlerex.dev.wfc.converter.DataTypeConverter
import de.norlerex.dev.wfc.converter.InstallFaultConverter
import de.norlerex.dev.wfc.converter.InstallReasonConverter
import de.norlerex.dev.wfc.converter.InstallSystemInformationElementConverter
import de.norlerex.dev.wfc.converter.OptionConverter
import de.norlerex.dev.wfc.converter.OrderTypeConverter
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.enums.DataType
import de.norlerex.dev.wfc.enums.SyncState
import de.norlerex.dev.wfc.interfaces.callbacks.OnProgressChangedCallback
import de.norlerex.dev.wfc.model.Branch
import de.norlerex.dev.wfc.model.ChecklistElement
import de.norlerex.dev.wfc.model.ChecklistItemElement
import de.norlerex.dev.wfc.model.InstallFault
import de.norlerex.dev.wfc.model.InstallReason
import de.norlerex.dev.wfc.model.InstallSystemInformationElement
import de.norlerex.dev.wfc.model.Option
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.OrderType
import de.norlerex.dev.wfc.model.persistance.OrderData
import de.norlerex.dev.wfc.model.persistance.OrderData_
import de.norlerex.dev.wfc.other.BugfenderUtils
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager
import io.objectbox.Box
import io.objectbox.kotlin.and
import io.objectbox.kotlin.equal
import io.objectbox.kotlin.notEqual
import io.objectbox.query.QueryBuilder
import kotnexlib.TimeUnit
import kotnexlib.toMillisFrom
import java.util.ArrayList
import java.util.Calendar

/**
 * Returns the first row whose orderId matches, or null; use closes the query after reading.
 */
fun Box<OrderData>.firstById(orderId: Int): OrderData? {
    return query(OrderData_.orderId equal orderId).build().use { it.findFirst() }
}

// Builds the query and closes it once the results are read
fun <T> QueryBuilder<T>.findAllAndClose(): List<T> = build().use { it.find() }
fun <T> QueryBuilder<T>.findFirstAndClose(): T? = build().use { it.findFirst() }

object OrderDataService {

    private val box: Box<OrderData> = DatabaseService.boxStore.boxFor(OrderData::class.java)

    private fun insert(orderData: OrderData): Long {
        return box.put(orderData)
    }

    /**
     * Keeps the old row's id so that put overwrites that row instead of adding one. It also keeps
     * the creation time and stamps modified with now; the age filters in getDoneOrdersOlderThan
     * and deleteDoneOrdersOlderThan measure from this stamp.
     */
    private fun update(orderDataNew: OrderData, orderDataOld: OrderData) {
        orderDataNew.id = orderDataOld.id
        orderDataNew.created = orderDataOld.created
        orderDataNew.modified = System.currentTimeMillis()
        box.put(orderDataNew)
    }

    /* Data Access */

    var isUpdatingData = false
        private set
    /**
     * Orders whose color changed through setColor while isUpdatingData was true;
     * colorOrdersDelayed applies them and then clears the list.
     */
    private val coloredOrders: MutableList<Order> = ArrayList()

    /**
     * One Gson instance serializes and parses every stored order, so the same converters drive
     * both directions of the round trip.
     */
    private val gson = GsonBuilder()
        .registerTypeHierarchyAdapter(Calendar::class.java, CalendarConverter())
        .registerTypeAdapter(AddressType::class.java, AddressTypeConverter())
        .registerTypeAdapter(OrderType::class.java, OrderTypeConverter())
        .registerTypeAdapter(Branch::class.java, BranchConverter())
        .registerTypeAdapter(InstallReason::class.java, InstallReasonConverter())
        .registerTypeAdapter(InstallFault::class.java, InstallFaultConverter())
        .registerTypeAdapter(InstallSystemInformationElement::class.java, InstallSystemInformationElementConverter())
        .registerTypeAdapter(DataType::class.java, DataTypeConverter())
        .registerTypeAdapter(Option::class.java, OptionConverter())
        .registerTypeAdapter(ChecklistElement::class.java, CheckListElementConverter())
        .registerTypeAdapter(ChecklistItemElement::class.java, ChecklistItemElementConverter())
        .create()

    /**
     * Looks up by order id through a database query, unlike getOrderByNo, which parses every row.
     */
    fun getOrderByOrderId(orderId: Int): Order? {
        box.query(OrderData_.orderId.equal(orderId)).build().use { query ->
            val orderData = query.findFirst()
            if(orderData != null) {
                return convertOrderDataToOrder(orderData)
            }
        }
        return null
    }

    /**
     * Scans all rows, done or not, parsing each JSON to compare order numbers; returns the first
     * match or null.
     */
    fun getOrderByNo(orderNo: String): Order? {
        for (orderData in box.all) {
            if (convertOrderDataToOrder(orderData).no == orderNo)
                return convertOrderDataToOrder(orderData)
        }
        return null
    }

    /**
     * Vergleicht eine Liste an Aufträgen mit der internen Liste.
     * Aufträge des Servers werden in die Liste neu eingefügt, wenn sie nicht schon vorhanden sind, ansonsten aktualisiert
     * Aufträge, die nicht synchronisiert werden, werden nicht eingefügt oder aktualisiert bzw. gelöscht
     * @param newOrdersFromServer Auftragsliste vom Server
     * @param localNotSyncingOrders Liste mit Aufträgen, die Asynchron sind
     */
    fun insertOrders(newOrdersFromServer: List<Order>, localNotSyncingOrders: List<Order>, onProgressChangedCallback: OnProgressChangedCallback?) {
        // Set for the whole merge so that setColor records color changes made in the meantime.
        isUpdatingData = true
        var addedOrders = 0
        var updatedOrders = 0
        var reactivatedOrders = 0
        var ignoredOrders = 0
        var removedOrders = 0
        var workedOnAndIgnored = 0
        // First pass: open local orders that are absent from the server list and not in the async
        // list are deleted; membership is decided by Order's equals.
        for (localOrder in getAllOrders()) {
            /* Nur Aufträge löschen, die nicht vom Server kommen und nicht asynchron sind
            */
            if (!newOrdersFromServer.contains(localOrder)) {
                if (!localNotSyncingOrders.contains(localOrder)) {
                    delete(localOrder) //Auftrag in der Liste gelöscht
                    removedOrders++
                }
            }
        }

        val activeOrder: Order? = ActiveOrderManager.activeOrder
        val activeOrderId: Long? = activeOrder?.id?.toLong()
        for (newOrder in newOrdersFromServer) { //Auftragsliste vom Server
            if (!localNotSyncingOrders.contains(newOrder)) { //Auftrag ist nicht asynchron, also darf er eingefügt werden
                // The order currently open in ActiveOrderManager is neither overwritten nor
                // inserted here; it only counts as ignored.
                if (activeOrderId == null || activeOrderId != newOrder.id.toLong()) { //Auftrag wird nicht gerade bearbeitet
                    // The row is built from the server version; its last constructor argument is
                    // false, in the place where updateOrder passes isDone, so an updated row ends
                    // up not done.
                    var orderData = OrderData(newOrder.id.toLong(), gson.toJson(newOrder), null, newOrder.hexColorAsInt, newOrder.syncState, false)
                    // An existing row that is edited and not yet done keeps its local changes; a
                    // done row or an unedited row is replaced by the server data.
                    box.firstById(newOrder.id)?.let { existingOrderData ->
                        //Auftrag ist in der lokalen Liste
                        if (existingOrderData.isEdited && !existingOrderData.isDone) {
                            //Auftrag wurde bearbeitet, Änderungen bleiben bestehen
                            //Bei bereits erledigten Aufträgen wird der Auftrag nur durch den Server aktualisiert
                            Bugfender.i(TAG, "Auftrag (${newOrder.id}/${newOrder.no}) gilt als bearbeitet. Wird daher nicht aktualisiert! Bereits erledigt = ${existingOrderData.isDone}")
                            ignoredOrders++
                            workedOnAndIgnored++
                        } else { //Auftrag wurde noch nicht bearbeitet, also darf er aktualisiert werden
                            orderData.color = newOrder.hexColorAsInt
                            // The server's sync state is discarded for existing rows; the stored
                            // one is copied to both the row and the Order.
                            orderData.syncStateName = existingOrderData.syncStateName //SyncState aus der Datenbank übernehmen

                            // Any backup from addBackUpData is dropped because the data now comes
                            // from the server.
                            orderData.backupData = null

                            newOrder.hexColor = newOrder.hexColor
                            newOrder.syncState = existingOrderData.syncState //SyncState aus der Datenbank übernehmen
                            update(orderData, existingOrderData) //Auftrag in der Liste aktualisiert
                            // A row that had isDone true counts as reactivated; any other replaced
                            // row counts as updated.
                            if (existingOrderData.isDone) {
                                //Auftrag wurde aktualisiert & von erledigt zu offen verschoben
                                reactivatedOrders++
                            } else {
                                //Auftrag wurde nur aktualisiert & ist weiterhin offen
                                updatedOrders++
                            }
                        }
                    } ?: run {
                        // Only brand-new orders get the preset color, and it is set on the Order
                        // before the color column is copied from it.
                        setPreSelectedColor(newOrder) //Vorgewählte Farbe für neue Aufträge setzen
                        orderData.color = newOrder.hexColorAsInt
                        insert(orderData) //Auftrag wurde neu in die Liste eingefügt
                        addedOrders++
                    }
                } else {
                    //Auftrag wird gerade bearbeitet
                    ignoredOrders++
                }
            } else {
                //Auftrag ist asynchron
                ignoredOrders++
            }
            // Reported after each server order, and the total includes the removals from the first
            // pass: with 3 removals, the first server order reports 4.
            onProgressChangedCallback?.onProgressChanged(addedOrders + updatedOrders + reactivatedOrders + ignoredOrders + removedOrders)
        }
        // finished receives the counts in this order: added, updated, reactivated, ignored,
        // removed; workedOnAndIgnored only goes to the log.
        val result = intArrayOf(addedOrders, updatedOrders, reactivatedOrders, ignoredOrders, removedOrders)
        onProgressChangedCallback?.finished(result)

        Bugfender.d(TAG, "insertOrders: added: $addedOrders, updated: $updatedOrders, reactivated: $reactivatedOrders, ignored: $ignoredOrders, removed: $removedOrders, workedOnAndIgnored: $workedOnAndIgnored")
        BugfenderUtils.logOrdersOnlyOnChange(newOrdersFromServer)

        BugfenderUtils.printAsyncOrdersOnlyOnChange("Asynchrone Aufträge in der Liste (${localNotSyncingOrders.size}):", localNotSyncingOrders)

        isUpdatingData = false
    }

    /**
     *  Database is empty
     */
    val isEmpty: Boolean
        get() = box.isEmpty

    /**
     * Types 18 and 19 get fixed palette colors from resources, read through the context held by
     * AppService; other types keep the color they arrived with.
     */
    private fun setPreSelectedColor(order: Order) {
        val context = AppService.getInstance().context

        //Auftragstypen 18 und 19 erhalten eine feste Farbe
        when(order.type.id) {
            18 -> {
                order.setHexColor(context.resources.getColor(R.color.picker_1))
            }
            19 -> {
                order.setHexColor(context.resources.getColor(R.color.picker_7))
            }
            else -> {
                // nothing to do
            }
        }
    }

    /**
     * Rows are only updated, never created: when no row is stored for the id, nothing happens.
     * Backup data and the done flag are carried over from the stored row.
     */
    fun updateOrder(order: Order) {
        //Laufende Synchronisation wird als fehlgeschlagen gespeichert
        val syncState: SyncState = when (order.syncState) {
            SyncState.ORDER_DATA_SYNC_RUNNING -> SyncState.ORDER_DATA_SYNC_FAILED
            SyncState.IMAGE_DATA_SYNC_RUNNING -> SyncState.IMAGE_DATA_SYNC_FAILED
            else -> order.syncState!!
        }

        val hasWifi = ConnectivityCheckService.getInstance().isWiFiConnected
        println("OrderDataService: updateOrder: order number = ${order.no}, sync state = $syncState, hasWifi = $hasWifi")

        val oldOrderToUpdate = box.firstById(order.id)
        oldOrderToUpdate?.let {
            val orderData = OrderData(order.id.toLong(), gson.toJson(order), it.backupData, order.hexColorAsInt, syncState, it.isDone)
            update(orderData, it)
        }
    }

    /**
     * Changes only the color column; the stored JSON, backup, sync state and done flag stay as
     * they are.
     */
    fun setColor(order: Order) {
        val oldOrder = box.firstById(order.id)
        oldOrder?.let {
            val orderData = OrderData(order.id.toLong(), it.data, it.backupData, order.hexColorAsInt, it.syncState, it.isDone)
            update(orderData, it)
        }
        // During insertOrders the order is also remembered for colorOrdersDelayed.
        if (isUpdatingData) {
            coloredOrders.add(order)
        }
    }

    /**
     * For each remembered order, copies its color onto the first entry in result with the same id,
     * then forgets all remembered orders, matched or not. Example: with id 7 remembered as red and
     * a result holding ids 5 and 7, only id 7 turns red.
     */
    fun colorOrdersDelayed(result: List<Order>) {
        if (coloredOrders.size > 0) {
            for (coloredOrder in OrderDataService.coloredOrders) {
                for (order in result) { //Liste mit aktualisierten Aufträgen
                    if (order.id == coloredOrder.id) { //IDs der beiden Aufträge stimmen überein
                        order.hexColor = coloredOrder.hexColor //Farbe der vorher geänderten Liste wird übernommen
                        break //Schleife kann abgebrochen werden
                    }
                }
            }
            coloredOrders.clear()
        }
    }

    /**
     * Writes the row directly instead of through update, so modified is not refreshed and the age
     * filters keep counting from the last update call.
     */
    fun setDone(order: Order) {
        Bugfender.d(TAG, "OrderDataService: setDone: order number = ${order.no}, order ID = ${order.id}")
        val orderData = box.firstById(order.id)
        orderData?.let {
            it.isDone = true
            it.data = gson.toJson(order)
            it.syncState = order.syncState
            box.put(it)
            //Calendar
            val calendarService = CalendarService.getInstance()
            // Only when the calendar service is active, removes the calendar entry keyed by order
            // number and saves the remaining events. An IllegalArgumentException is logged and
            // shown as an error dialog, and the done flag already written stays.
            if (calendarService.isActive) {
                try {
                    val appService = AppService.getInstance()
                    val context = appService.context
                    calendarService.removeCalendarEvent(context, order.no)
                    calendarService.saveCalendarEventsToPrefs(context)
                } catch (ex: IllegalArgumentException) {
                    Bugfender.e(TAG, "OrderDataService#setDone: Calendar event with this OrderNo doesn't exist!"
                            + "\nException: " + ex.message)
                    val appService = AppService.getInstance()
                    appService.activity.showErrorDialogJ(appService.activty, "Kalender Fehler", "Kalendereintrag konnte nicht entfernt werden!")
                }
            }
        }
    }

    /**
     * Removes the row matching the order id; does nothing when none exists.
     */
    fun delete(order: Order) {
        val oldOrderData = box.firstById(order.id)
        oldOrderData?.let {
            box.remove(oldOrderData!!)
        }
    }

    /**
     * Returns rows whose done flag is false, still as OrderData.
     */
    fun loadAllNotFinishedOrders(): MutableList<OrderData> {
        return box.query(OrderData_.done.equal(false)).build().use {
            it?.find()!!
        }
    }

    /**
     * Converts rows marked done the same way as convertOrderDataToOrder.
     */
    fun getDoneOrders(): MutableList<Order> {
        val orders: MutableList<Order> = ArrayList()
        box.query(OrderData_.done.equal(true)).build().use {
            val orderDatas = it?.find()!!
            for(orderData in orderDatas) {
                val order = gson.fromJson(orderData.data, Order::class.java)
                order.setHexColor(orderData.color)
                order.syncState = orderData.syncState
                orders.add(order)
            }
        }
        return orders
    }

    /**
     * Returns all orders which are done and not in sync/syncing and were last modified at least [days] days ago.
     * An order is marked as done using [setDone]
     *
     * @param days Days in the past from today
     */
    fun getDoneOrdersOlderThan(days: Int = 14): MutableList<Order> {
        // Only rows marked done whose syncStateName is DISABLED are considered.
        return box.query(OrderData_.done.equal(true).and(OrderData_.syncStateName.equal("DISABLED"))).build().use {
            it.find()
        }.map {
            // A row younger than days converted by toMillisFrom is dropped, and one exactly that
            // old or older is kept. Example with days = 14: a row modified 10 days ago is dropped,
            // while one modified 20 days ago is returned.
            when(System.currentTimeMillis() - it.modified < days.toMillisFrom(TimeUnit.Day)) {
                true -> null
                else -> {
                    val order = gson.fromJson(it.data, Order::class.java)
                    order.setHexColor(it.color)
                    order.syncState = it.syncState
                    order
                }
            }
        }.filterNotNullTo(mutableListOf())
    }

    /**
     * Deletes all orders which are done and not in sync/syncing and were last modified at least [days] days ago.
     * An order is marked as done using [setDone]
     */
    fun deleteDoneOrdersOlderThan(days: Int = 14): Int {
        // Uses the same done, DISABLED and age filter as getDoneOrdersOlderThan, so both agree on
        // which rows qualify.
        val toDelete = box.query(OrderData_.done.equal(true).and(OrderData_.syncStateName.equal("DISABLED"))).build().use {
            it.find()
        }.map {
            when(System.currentTimeMillis() - it.modified < days.toMillisFrom(TimeUnit.Day)) {
                true -> null
                else -> it
            }
        }.filterNotNullTo(mutableListOf())

        // Returns 0 without touching the box when nothing qualifies; otherwise it removes the rows
        // in one call and returns their number.
        if(toDelete.isEmpty())
            return 0

        box.remove(toDelete)
        return toDelete.size
    }

    /**
     * Returns the same set of orders as getAllOrders: rows with done false, converted with color
     * and sync state overlaid.
     */
    fun getOpenOrders(): MutableList<Order> {
        val orders: MutableList<Order> = ArrayList()
        box.query(OrderData_.done.equal(false)).build().use {
            val orderDatas = it?.find()!!
            for(orderData in orderDatas) {
                val order = gson.fromJson(orderData.data, Order::class.java)
                order.setHexColor(orderData.color)
                order.syncState = orderData.syncState
                orders.add(order)
            }
        }
        return orders
    }

    /**
     * Despite its name, this returns only orders whose row is not marked done; because of this,
     * the first pass of insertOrders never deletes done rows.
     */
    fun getAllOrders(): MutableList<Order> {
        val unfinishedOrders: MutableList<Order> = ArrayList()
        for(orderData in loadAllNotFinishedOrders()) {
            unfinishedOrders.add(convertOrderDataToOrder(orderData))
        }
        return unfinishedOrders
    }

    /**
     * Filters getAllOrders on isFromPool; getAllNonPoolOrders returns the rest.
     */
    fun getAllPoolOrders(): MutableList<Order> {
        val orders = getAllOrders()
        val poolOrders: MutableList<Order> = ArrayList()
        for (o in orders) {
            if (o.isFromPool) {
                poolOrders.add(o)
            }
        }
        return poolOrders
    }

    fun getAllNonPoolOrders(): MutableList<Order> {
        val orders = getAllOrders()
        val nonPoolOrders: MutableList<Order> = ArrayList()
        for (o in orders) {
            if (!o.isFromPool) {
                nonPoolOrders.add(o)
            }
        }
        return nonPoolOrders
    }

    /**
     * Color and sync state come from the row's columns and overwrite whatever the JSON held.
     */
    private fun convertOrderDataToOrder(orderData: OrderData): Order {
        val order = gson.fromJson(orderData.data, Order::class.java)
        order.setHexColor(orderData.color)
        order.syncState = orderData.syncState
        return order
    }

    /**
     * Returns every row, done or open, whose syncStateName is not DISABLED.
     */
    fun getAsyncOrders(): MutableList<Order> {
        val orders: MutableList<Order> = ArrayList()
        val builder = box.query(OrderData_.syncStateName.notEqual("DISABLED"))
        for(orderData in builder.findAllAndClose()) {
            val order = gson.fromJson(orderData.data, Order::class.java)
            order.setHexColor(orderData.color)
            order.syncState = orderData.syncState
            orders.add(order)
        }
        return orders
    }

    /**
     * Stores a backup only when none exists, writing the current order as both data and backup.
     * Later calls keep that first backup until resetDataFromBackUp or insertOrders clears it.
     */
    fun addBackUpData(order: Order) {
        val oldOrder = box.firstById(order.id)
        oldOrder?.let {
            if (it.backupData == null) {
                val orderData = OrderData(order.id.toLong(), gson.toJson(order), gson.toJson(order),
                        order.hexColorAsInt, order.syncState, it.isDone)
                OrderDataService.update(orderData, it)
            }
        }
    }

    /**
     * Restores the backed-up JSON as data and clears the backup, then refreshes the order adapter,
     * if there is one, with the open orders. Color and sync state are taken from the passed order,
     * not from the backup.
     */
    fun resetDataFromBackUp(order: Order) {
        val oldOrder = box.firstById(order.id)
        oldOrder?.let {
            if (it.backupData != null) {
                val orderData = OrderData(order.id.toLong(), it.backupData, null,
                        order.hexColorAsInt, order.syncState, it.isDone)
                OrderDataService.update(orderData, it)
                OrderService.getInstance().orderAdapter?.updateDataSet(getAllOrders())
            }
        }
    }

    fun deleteAllOrders() {
        box.removeAll()
    }

    /*
     * Database statistics
     */
    fun count(): Long {
        return box.count()
    }

}
