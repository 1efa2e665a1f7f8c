/*
 * Saves orders as JSON in ObjectBox, keeps a per-customer process-config version in
 * SharedPreferences, and looks up stored process configs by branch and order type. updateOrder
 * serializes the whole Order with a Gson instance that has the project's converters registered. It
 * then overwrites the existing row, keeping its backup data, done flag, id and creation time. The
 * customer version is stored together with the customer ID, so a version saved under one customer
 * is not returned to another; getCustomerVersion resets it on a mismatch.
 */
package de.norlerex.dev.wfc.processconfig.manager

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.GsonBuilder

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
import de.norlerex.dev.wfc.model.Branch
import de.norlerex.dev.wfc.model.ChecklistElement
import de.norlerex.dev.wfc.model.ChecklistItemElement
import de.norlerex.dev.wfc.model.InstallFault
import de.norlerex.dev.wfc.model.InstallReason
import de.norlerex.dev.wfc.model.InstallSystemInformationElement
import de.norlerex.dev.wfc.model.Option
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.OrderType
import de.norlerex.dev.wfc.model.persistance.getPC
import de.norlerex.dev.wfc.model.persistance.OrderData
import de.norlerex.dev.wfc.model.persistance.OrderData_
import de.norlerex.dev.wfc.model.persistance.ProzKonData_
import de.norlerex.dev.wfc.processconfig.OrderRemovedException
import de.norlerex.dev.wfc.processconfig.model.RootPc
import de.norlerex.dev.wfc.services.DatabaseService
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.findFirstAndClose

import io.objectbox.Box
import io.objectbox.kotlin.and
import io.objectbox.kotlin.equal

import java.util.Calendar

/**
 * Hilfsklasse für die DB bezogene Zugriffe
 */
object DBHelper {

    /**
     * Created once, when the object is first used, from the shared BoxStore; every order read and
     * write in this helper goes through it.
     */
    private val box: Box<OrderData> = DatabaseService.boxStore.boxFor(OrderData::class.java)

    /**
     * Converts the whole Order to the JSON stored in OrderData. Calendar uses a hierarchy adapter
     * so subclasses such as GregorianCalendar also go through CalendarConverter. The other
     * adapters only match their exact declared type.
     */
    private val gson: Gson = GsonBuilder().apply {
        registerTypeHierarchyAdapter(Calendar::class.java, CalendarConverter())
        registerTypeAdapter(AddressType::class.java, AddressTypeConverter())
        registerTypeAdapter(OrderType::class.java, OrderTypeConverter())
        registerTypeAdapter(Branch::class.java, BranchConverter())
        registerTypeAdapter(InstallReason::class.java, InstallReasonConverter())
        registerTypeAdapter(InstallFault::class.java, InstallFaultConverter())
        registerTypeAdapter(InstallSystemInformationElement::class.java, InstallSystemInformationElementConverter())
        registerTypeAdapter(DataType::class.java, DataTypeConverter())
        registerTypeAdapter(Option::class.java, OptionConverter())
        registerTypeAdapter(ChecklistElement::class.java, CheckListElementConverter())
        registerTypeAdapter(ChecklistItemElement::class.java, ChecklistItemElementConverter())
    }.create()

    @Throws(IllegalArgumentException::class)
    fun updateOrder(order: Order){
        // An order with no stored row cannot be updated; the order is reported as removed instead
        // of a new row being inserted.
        val orderData = box.query(OrderData_.orderId.equal(order.id)).findFirstAndClose()
            ?: throw OrderRemovedException("Auftrag ${order.no} (ID = ${order.id}) nicht in der DB gefunden! Der Auftrag wurde evtl. dem Gerät entzogen.")

        // A sync that is still marked running at save time is stored as failed, e.g.
        // IMAGE_DATA_SYNC_RUNNING becomes IMAGE_DATA_SYNC_FAILED. Every other state is kept as it
        // is.
        val syncState = when(order.syncState){
            SyncState.ORDER_DATA_SYNC_RUNNING -> SyncState.ORDER_DATA_SYNC_FAILED
            SyncState.IMAGE_DATA_SYNC_RUNNING -> SyncState.IMAGE_DATA_SYNC_FAILED
            else -> order.syncState
        }

        // Neuer Datensatz für diese ID anlegen
        val data = OrderData(order.id.toLong(), gson.toJson(order), orderData.backupData, order.hexColorAsInt, syncState, orderData.isDone)
        // Aktualisieren des Datensatzes
        update(data, orderData)
    }

    /**
     * Copying the old id makes box.put overwrite the existing row instead of inserting a second
     * one. Keeping created and stamping modified with the current time keeps both timestamps
     * consistent across updates.
     */
    private fun update(orderDataNew: OrderData, orderDataOld: OrderData) {
        orderDataNew.id = orderDataOld.id
        orderDataNew.created = orderDataOld.created
        orderDataNew.modified = System.currentTimeMillis()
        box.put(orderDataNew)
    }

    // //// ------------------------
    // SharedPrefs

    private const val KEY_CUSTOMER_VERSION = "customerVersion"
    private const val KEY_CUSTOMER_ID = "customerId"
    private const val SP_KEY_PROZKON = "prozkon"

    /**
     * Returns the stored version only when the stored customer ID equals the logged-in customer's
     * catId. If a version was never saved for a matching ID, the default -1 is returned.
     */
    fun getCustomerVersion(context: Context): Long {
        val customerId = LoginService.getInstance().getLoginSafe(context).customer.catId
        val sharedPrefs = context.getSharedPreferences(SP_KEY_PROZKON, Context.MODE_PRIVATE)

        // KundenId muss hier mit überprüft werden
        val version = if(sharedPrefs.getInt(KEY_CUSTOMER_ID, -1) == customerId) {
            sharedPrefs.getLong(KEY_CUSTOMER_VERSION, -1)
        } else {
            // On a mismatch the stored pair is rewritten as version 0 for the current customer,
            // while -1 is returned this time. Example: stored ID 5, login 7 writes (0, 7) and
            // returns -1; the next call returns 0.
            setCustomerVersion(context, 0)
            -1
        }

        return version
    }

    /**
     * Version and customer ID are always written in one edit, which is the pairing
     * getCustomerVersion relies on. apply() writes to disk asynchronously.
     */
    fun setCustomerVersion(context: Context, customerVersion: Long) {
        val sharedPrefs = context.getSharedPreferences(SP_KEY_PROZKON, Context.MODE_PRIVATE)
        val editorSharedPrefs: SharedPreferences.Editor = sharedPrefs.edit()
        editorSharedPrefs.apply {
            putLong(KEY_CUSTOMER_VERSION, customerVersion)
            putInt(KEY_CUSTOMER_ID, LoginService.getInstance().getLoginSafe(context).customer.catId)
        }.apply()
    }

    /**
     * Entferne KundenspezifischeDaten aus den SharedPreferences (KUSI)
     */
    fun deleteSharedPrefsForCustomer(context: Context){
        // Clearing removes both keys. The next getCustomerVersion then sees ID -1 and resets the
        // version for the current customer.
        context.getSharedPreferences(SP_KEY_PROZKON, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // //// ------------------------
    // ProzesskonfigurationManager

    /**
     * Sucht in unserer lokalen DB anhand von Branch und Auftragstyp nach der richtigen Prozesskonfig
     * @return Prozesskonfig oder Null, wenn nicht gefunden
     */
    fun getPcForOrder(order: Order): RootPc? {
        // Matches both branch and order type by their stored values and takes the first hit; with
        // no match the result is null.
        val prozkon = DatabaseService.boxForProzKonData().query(
            (ProzKonData_.branch equal order.branch.value) and
                    (ProzKonData_.orderType equal order.type.value)
        ).findFirstAndClose()

        // The RootPc is built from the stored record by getPC; a missing record yields null
        // instead of an exception.
        return prozkon?.getPC()
    }

    /**
     * Anzahl der lokal gespeicherten Prozesskonfigs
     */
    fun localPcStoredCount(): Long {
        // Counts every stored process config, regardless of branch or order type.
        return DatabaseService.boxForProzKonData().count()
    }

}
