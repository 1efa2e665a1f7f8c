/*
 * Builds a full-screen dialog that lists, for each install day, how many devices of each category
 * and type are to be installed, plus the consumer key numbers. The constructor inflates the layout
 * and runs prepareMap and then prepareView; if either throws, the error is logged and an error
 * dialog is shown instead. prepareMap groups the order adapter's unfiltered orders by their start
 * install date cut down to the day, filling dataMap with device tallies and dateOrderMap with
 * orders. prepareView then writes, for each day, a header, one row per tally and one key-number
 * row.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.comparators.ComparatorDateDeviceListAsc
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.gui.listeners.onclick.DialogCloseOnClickListener
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.Utils
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.OrderService
import de.norlerex.dev.wfc.services.showErrorDialogJ
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TreeMap
import kotnexlib.isNotNullOrBlank

class DeviceListDialog(val context: Activity) {

    private val dialog: Dialog = Dialog(context)
    /**
     * Device tallies per day, ordered by ComparatorDateDeviceListAsc; orders without a start
     * install date are collected under the null key.
     */
    private val dataMap: MutableMap<Date?, MutableList<DeviceListData>> =
        TreeMap(ComparatorDateDeviceListAsc())
    /**
     * Orders per day, read only for the key-number rows; the null date is never added here.
     */
    private val dateOrderMap = HashMap<Date, MutableList<Order>>()

    init {
        val view = View.inflate(context, R.layout.dialog_device_list, null)
        val llDevicesContainer: LinearLayout = view.findViewById(R.id.devices_container)
        val btnClose = view.findViewById<View>(R.id.button_close)
        dialog.setContentView(view)
        btnClose.setOnClickListener(DialogCloseOnClickListener(dialog))
        // Exceptions from either step are caught, so the constructor never throws, and any rows
        // added before the failure stay in the container.
        try {
            prepareMap()
            prepareView(llDevicesContainer)
        } catch (e: Exception) {
            Bugfender.e(getTAG(this), e.message)
            e.printStackTrace()
            showErrorDialogJ(
                this.context,
                "Fehler",
                "Fehler beim Laden der Packliste"
            )
        }
    }

    fun show() {
        dialog.show()
        // -1 is MATCH_PARENT for both width and height, so the window fills the screen; the size
        // is set after show(), and only when the window is not null.
        Utils.checkForNullAndWarn(
            dialog.window,
            "DeviceListDialog#show",
            "Dialog konnte nicht korrekt geladen werden."
        )?.setLayout(-1, -1)
    }

    private fun prepareMap() {
        val orderAdapter = OrderService.getInstance().orderAdapter
        val unfilteredOrders = orderAdapter?.unfilteredOrders
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
        unfilteredOrders?.forEach { order ->
            val date = order.startInstallDate?.let {
                // Formatting and then parsing with dd.MM.yyyy drops the time of day, so orders at
                // 08:00 and 14:30 on the same day share one midnight Date key.
                sdf.parse(sdf.format(it.time))
            }
            date?.let {
                val list = dateOrderMap.getOrPut(it) { ArrayList() }
                list += order
            }
            // Every order gets a list for its day, even one with no matching devices; prepareView
            // later skips the empty lists.
            val payloads = dataMap.getOrPut(date) { ArrayList() }
            val devices = order.devices
            // Only devices whose option equals "Einbau" are counted.
            val devicesInstall = devices.filter { it?.option == "Einbau" }
            devicesInstall.forEach { device ->
                if (payloads.any { it.category == device.category }) {
                    val count1 =
                        payloads.count {
                            it.category == device.category && it.type == device.type
                        }
                    if (count1 == 1) {
                        payloads.filter { it.category == device.category && it.type == device.type }
                            .forEach {
                                it.count++
                            }
                    } else {
                        payloads.add(DeviceListData(device.category, device.type, 1))
                    }
                } else payloads.add(DeviceListData(device.category, device.type, 1))
            }
        }
    }

    private fun prepareView(ll: LinearLayout) {
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
        // Keeps only non-empty day lists, in the TreeMap's date order, so days with no install
        // devices get no header and no key-number row.
        val newMap = LinkedHashMap<Date?, MutableList<DeviceListData>>()
        dataMap.forEach {
            if (it.value.isNotEmpty()) {
                newMap[it.key] = it.value
            }
        }
        newMap.forEach { (date, listData) ->
            val tvDate = View.inflate(context, R.layout.layout_date_device_list, null).findViewById<TextView>(
                R.id.tvDate
            )
            // The null key, for orders without a date, is labelled "Kein Datum".
            tvDate.text = date?.let { sdf.format(it) } ?: "Kein Datum"
            (tvDate.parent as ConstraintLayout).removeView(tvDate)
            ll.addView(
                tvDate
            )
            listData.forEach { data ->
                val view = View.inflate(context, R.layout.list_item_devices, null)
                val tvDate = view.findViewById<TextView>(R.id.tv_date)
                val tvDevices = view.findViewById<TextView>(R.id.tv_devices)
                // A null category or type falls back to a placeholder label; a finished row reads
                // like "2 x X".
                tvDate.text = data.category ?: "Geräteart"
                tvDevices.text = "${data.count} x ${data.type ?: "Gerätetyp"}"
                ll.addView(view)
            }
            // For the null key this lookup finds nothing, because dateOrderMap never holds null,
            // so undated orders show no key numbers.
            val list = dateOrderMap[date]
            if (list != null) {
                val view = View.inflate(context, R.layout.list_item_devices, null)
                val tvDate = view.findViewById<TextView>(R.id.tv_date)
                val tvDevices = view.findViewById<TextView>(R.id.tv_devices)
                val nos = ArrayList<String>()
                list.forEach { order ->
                    val consumerNo = order.getAddressByType(AddressType.CONSUMER)?.keyNo
                    consumerNo?.let {
                        nos += it
                    }
                }
                // joinToString separates the numbers with ", "; orders without a consumer address
                // or keyNo add nothing, and the row is left out when no number remains.
                val noText = nos.joinToString()
                if (isNotNullOrBlank(noText)) {
                    tvDate.text = "Schlüsselnummern"
                    tvDevices.text = noText
                    ll.addView(view)
                }
            }

        }
    }

    /**
     * One tally row: category and type identify it, and prepareMap increases count in place.
     */
    private data class DeviceListData(
        val category: String?,
        val type: String?,
        var count: Int
    )
}
