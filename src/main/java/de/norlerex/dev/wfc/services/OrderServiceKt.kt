/*
 * Wraps order-related backend calls for OrderService. Stock locations, pool-order assignment and
 * order colours use Retrofit enqueue, so each result arrives later in a Callback and is passed to
 * caller lambdas or only logged. The PC download runs in a coroutine on the main dispatcher. It
 * suspends in Requests.requestAllRelevantPCs, writes the rows on the IO dispatcher and then calls
 * the caller's callback. The customer version kept by DBHelper decides whether the PC request is
 * incremental. storePcs updates that version only after all rows are written.
 */
package de.norlerex.dev.wfc.services

import android.content.Context
import com.bugfender.sdk.Bugfender
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import de.norlerex.dev.wfc.interfaces.retrofit.OrderInterface
import de.norlerex.dev.wfc.model.AssumeOrderResponse
import de.norlerex.dev.wfc.model.PoolOrder
import de.norlerex.dev.wfc.model.Response
import de.norlerex.dev.wfc.model.persistance.ProzKonData
import de.norlerex.dev.wfc.model.responses.StockLocationsResponse
import de.norlerex.dev.wfc.other.DeviceListHandler
import de.norlerex.dev.wfc.other.ResultOf
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.manager.DBHelper
import de.norlerex.dev.wfc.processconfig.manager.KJsonManager
import de.norlerex.dev.wfc.processconfig.model.RootPc
import de.norlerex.dev.wfc.processconfig.repository.Requests
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import java.util.Locale

/** The colour body of PUT orders/{id}/color, also used to normalise an order's colour before the upload. */
typealias Color = OrderServiceKt.Color

/**
 * The Kotlin part of [OrderService]: stock locations, process configurations (PCs), pool order assignment and order
 * colours. [OrderService] passes its Retrofit [OrderInterface].
 */
object OrderServiceKt {

    /** Number of extra attempts of the PC request (200 ms apart). */
    private const val PC_REQUEST_RETRIES = 2

    /**
     * This Gson instance is used only by errorMessage, to parse server error bodies.
     */
    private val gson = Gson()

    /**
     * Colour of an order as hex string "#RRGGBB"; null removes the colour.
     */
    data class Color(@SerializedName("color") val value: String?) {

        /**
         * Normalised copy: upper case with a leading '#'; an alpha part ("#AARRGGBB", as the colour picker writes it)
         * is dropped. A blank value becomes null.
         */
        fun prepare(): Color {
            // A null value returns the same instance unchanged. Trimming happens before one
            // leading '#' is removed, so " #aabbcc " becomes "aabbcc".
            val raw = value?.trim()?.removePrefix("#") ?: return this
            // A blank or '#'-only value, such as " # ", ends up empty and becomes Color(null),
            // which removes the colour.
            if (raw.isEmpty()) return Color(null)
            // Only a length of exactly 8 drops the first two characters, so "80FF0000" becomes
            // "FF0000". Other lengths are kept unchecked: "abc" becomes "#ABC", and non-hex
            // characters are not rejected.
            val rgb = if (raw.length == 8) raw.substring(2) else raw
            // Locale.ROOT keeps the upper-casing independent of the device language. For example,
            // "#80ff0000" ends as "#FF0000".
            return Color("#" + rgb.uppercase(Locale.ROOT))
        }
    }

    /**
     * Loads the stock locations with their devices (GET stocklocations/fullData) and stores them for the device list
     * ([DeviceListHandler.addAllServerDevices]). Failures are only logged; the stored list stays as it is.
     */
    fun requestStockLocationsFullData(context: Context, orderInterface: OrderInterface) {
        // The callback captures the application context rather than the passed context, because it
        // runs after this method has returned.
        val appContext = context.applicationContext
        orderInterface.getStockLocationFullData().enqueue(object : Callback<StockLocationsResponse?> {
            override fun onResponse(call: Call<StockLocationsResponse?>, response: retrofit2.Response<StockLocationsResponse?>) {
                // The body is null on error codes, and stockLocations can also be null, so both
                // are checked before use.
                val stockLocations = response.body()?.stockLocations
                // An empty list still counts as success and is handed to DeviceListHandler.
                if (response.isSuccessful && stockLocations != null) {
                    DeviceListHandler.addAllServerDevices(appContext, stockLocations)
                    Bugfender.d(TAG, "Lagerorte geladen: ${stockLocations.size}")
                } else {
                    Bugfender.w(TAG, "Lagerorte konnten nicht geladen werden. Code = ${response.code()}")
                }
            }

            // Network or conversion errors end here. There is no retry, and the next call to this
            // method is the only new attempt.
            override fun onFailure(call: Call<StockLocationsResponse?>, t: Throwable) {
                Bugfender.w(TAG, "Lagerorte konnten nicht geladen werden. ex=$t")
            }
        })
    }

    /**
     * Requests the PCs of the logged in customer from the PC backend and stores them (one [ProzKonData] row per PC,
     * replacing the old ones) together with the customer version. An unchanged version (204) keeps the stored PCs.
     * [callback] is called on the main thread with the result, also on failure.
     */
    fun requestRelevantProzKonPCsAndStore(context: Context, callback: (ResultOf<Requests.PcData?>) -> Unit) {
        val appContext = context.applicationContext
        val customerId = LoginService.getInstance().getLoginSafe(appContext).customer.catId
        // Without stored PCs everything is requested again, whatever version was stored.
        val storedVersion = DBHelper.getCustomerVersion(appContext)
        // Worked cases: a stored version of -1 gives null, so everything is requested. A stored
        // version of 5 with 0 stored PCs also gives null. A stored version of 5 with 3 PCs sends
        // 5.
        val customerVersion: Long? = if (storedVersion < 0 || DBHelper.localPcStoredCount() == 0L) null else storedVersion

        // A new scope on Dispatchers.Main is created for each call, so the result handling and the
        // callback run on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            // PC_REQUEST_RETRIES is handed to Requests, which performs the repeated attempts.
            val result = Requests.requestAllRelevantPCs(customerId, customerVersion, PC_REQUEST_RETRIES)
            when (result) {
                is ResultOf.Success -> {
                    val pcData = result.value
                    if (pcData == null) {
                        Bugfender.d(TAG, "PCs unverändert (Kundenversion $customerVersion).")
                    } else {
                        try {
                            // ObjectBox writes block, so storing runs on the IO dispatcher. The
                            // coroutine resumes on Main afterwards.
                            withContext(Dispatchers.IO) { storePcs(appContext, pcData) }
                            Bugfender.i(TAG, "${pcData.pcs.size} PCs gespeichert (Kundenversion ${pcData.customerVersion}).")
                        } catch (e: Exception) {
                            Bugfender.e(TAG, "PCs konnten nicht gespeichert werden.\nException: ${e.message}")
                        }
                    }
                }

                is ResultOf.Failure -> Bugfender.e(TAG, "${result.message} Lokal gespeicherte PCs: ${DBHelper.localPcStoredCount()}\nException: ${result.throwable?.message}")
            }
            // This runs for every outcome, and only after any storing has finished. A Success with
            // a null value means the stored PCs are still current.
            callback(result)
        }
    }

    /**
     * All old rows are removed first, so PCs that the server no longer sends disappear.
     */
    private fun storePcs(context: Context, pcData: Requests.PcData) {
        val box = DatabaseService.boxForProzKonData()
        box.removeAll()
        pcData.pcs.forEach { pc ->
            box.put(ProzKonData().apply {
                branch = pc.branch
                orderType = pc.orderType
                // Each PC is encoded with KJsonManager.json, so default values are written too.
                // Branch and order type are also kept as separate fields next to the JSON.
                jsonPC = KJsonManager.json.encodeToString(RootPc.serializer(), pc)
            })
        }
        // The version is written last. If putting a row throws, the earlier stored version stays.
        DBHelper.setCustomerVersion(context, pcData.customerVersion)
    }

    /**
     * Assigns a pool order to the user (PUT orders/assume). [onSuccess] gets the server answer when the order was
     * assigned; [onError] gets a message for the user otherwise.
     */
    fun assumePoolOrders(
        poolOrder: PoolOrder,
        orderInterface: OrderInterface,
        onSuccess: (AssumeOrderResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // Only this one order is sent, although the call takes a list.
        val call = orderInterface.assumePoolOrders(poolOrders = listOf(poolOrder))
        if (call == null) {
            // The error is reported synchronously on the caller's thread, and no request is made.
            onError("Die Anfrage konnte nicht erstellt werden.")
            return
        }
        call.enqueue(object : Callback<AssumeOrderResponse?> {
            override fun onResponse(call: Call<AssumeOrderResponse?>, response: retrofit2.Response<AssumeOrderResponse?>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // The server reports failures per order. The entry for this order is found by
                    // id or number; otherwise any failure is taken as this order's, since only one
                    // order was sent.
                    val failed = body.failedOrders.firstOrNull { it.id == poolOrder.id || it.no == poolOrder.no }
                        ?: body.failedOrders.firstOrNull()
                    // An empty failedOrders list means the order was assigned.
                    if (failed == null) {
                        Bugfender.i(TAG, "Poolauftrag ${poolOrder.no} zugewiesen.")
                        onSuccess(body)
                    } else {
                        Bugfender.w(TAG, "Poolauftrag ${poolOrder.no} nicht zugewiesen: ${failed.errors}")
                        // Each error goes on its own line. An empty errors list gives an empty
                        // message.
                        onError(failed.errors.joinToString("\n"))
                    }
                } else {
                    // When the error body has no readable status message, the HTTP code is used
                    // instead, for example "Fehler 500".
                    val message = errorMessage(response.errorBody()) ?: "Fehler ${response.code()}"
                    Bugfender.w(TAG, "Poolauftrag ${poolOrder.no} nicht zugewiesen: code = ${response.code()}, $message")
                    onError(message)
                }
            }

            override fun onFailure(call: Call<AssumeOrderResponse?>, t: Throwable) {
                Bugfender.w(TAG, "Poolauftrag ${poolOrder.no} nicht zugewiesen: ex=$t")
                // Some throwables have no message, so toString() is the fallback.
                onError(t.message ?: t.toString())
            }
        })
    }

    /**
     * Sends the colour of an order (PUT orders/{id}/color). The result is only logged.
     */
    fun sendOrderColor(orderInterface: OrderInterface, orderId: Int, hexColor: String?) {
        // Without a login, null keys are sent and the server decides on the request.
        val login = LoginService.getInstance().login
        // The id is widened to Long. The colour is normalised first, so "#80ff0000" is sent as
        // "#FF0000", and null or blank is sent as Color(null).
        orderInterface.sendOrderColor(login?.accessKey, login?.secretKey, orderId.toLong(), Color(hexColor).prepare())
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: retrofit2.Response<ResponseBody?>) {
                    if (response.isSuccessful) {
                        // The log shows the raw hexColor as passed, not the normalised value that
                        // was sent.
                        Bugfender.d(TAG, "Farbe von Auftrag $orderId gesendet: $hexColor")
                    } else {
                        Bugfender.w(TAG, "Farbe von Auftrag $orderId nicht gesendet: code = ${response.code()}, ${errorMessage(response.errorBody())}")
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    Bugfender.w(TAG, "Farbe von Auftrag $orderId nicht gesendet: ex=$t")
                }
            })
    }

    /** The status message of a server error body, or null if it cannot be read. */
    private fun errorMessage(errorBody: ResponseBody?): String? = try {
        // string() consumes the body. A null body, non-JSON text or a missing status all yield
        // null.
        errorBody?.string()?.let { gson.fromJson(it, Response::class.java) }?.status?.message
    } catch (e: Exception) {
        null
    }
}
