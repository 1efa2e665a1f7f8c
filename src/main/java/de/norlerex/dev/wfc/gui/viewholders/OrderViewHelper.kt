package de.norlerex.dev.wfc.gui.viewholders

import android.app.Activity
import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.kotlin.callMethodByName
import de.norlerex.dev.wfc.kotlin.default
import de.norlerex.dev.wfc.kotlin.formatOrNull
import de.norlerex.dev.wfc.managers.DynamicOrderViewStorage
import de.norlerex.dev.wfc.model.Balance
import de.norlerex.dev.wfc.model.Branch
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.InstallReason
import de.norlerex.dev.wfc.model.InstallSystemInformation
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.maintenance.FunctionalLocation
import de.norlerex.dev.wfc.model.maintenance.Resource
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.services.SettingsService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object OrderViewHelper {

    data class OrderLine(val id: Int = 0,
                         var name: String = "",
                         var nameIsHeadline: Boolean = false,
                         var value: CharSequence = "",
                         var showInHeader: Boolean = false,
                         var showInFooter: Boolean = false,
                         var type: Type = Type.TEXT,
                         var getterName: String = "",
                         val visibility: Visibility = Visibility.ALL,
                         val orderType: OrderType = OrderType.DEFAULT,
                         var viewValueActions: ((viewValue: TextView) -> Unit)? = null,
                         var showButtonWithCustomAction: ((button: Button, context: Context) -> Unit)? = null)

    enum class Visibility {
        OPEN_ORDER,
        DONE_ORDERS,
        ALL
    }

    enum class OrderType(val identifier: String) {
        DEFAULT(""),
        /**
         * The identifier is a prefix string for maintenance lines; DEFAULT adds nothing.
         */
        MAINTENANCE("(i) ")
    }

    /**
     * This is read once, when the object is first accessed, so later changes to the setting are
     * not picked up until the process restarts.
     */
    private val useAlternativeLayout: Boolean = SettingsService.settings.useAlternativeLayout

    enum class Type {
        TEXT,
        BRANCH,
        CALENDAR_DATE,
        CALENDAR_TIME,
        BOOLEAN,
        INSTALL_REASON,
        INSTALL_SYSTEM_INFORMATION_LIST,
        ADDRESS_CONSUMER,
        ADDRESS_CONTRACT,
        ADDRESS_BILL,
        ADDRESS_PLUMBER,
        ADDRESS_CUSTOMER,
        ADDRESS_DEVICE,
        DEVICES_LIST,
        BALANCE,
        DOCUMENT,
        DEVICE_LOCATIONS,
        DEVICE_ADD_LOCATION,
        DEVICE_SERVICE_PROVIDER,
        ADDRESS_ADDITIONAL,
        METER_VALUES_OVERVIEW,
        MAINTENANCE_RESOURCE,
        MAINTENANCE_FUNCTIONAL_LOCATION,
        MAINTENANCE_ITEMS,
        MAINTENANCE_CHECKLISTS,
        INSTALLATION_STATUS_BUTTON
    }

    /**
     * Only settings shown in the header or footer are filled. The stored OrderLine objects are
     * mutated in place and returned, so every call overwrites the values left by the previous
     * order.
     */
    fun createListFromOrder(order: Order): List<OrderLine> = DynamicOrderViewStorage.storedSettings
            .filter { it.showInHeader || it.showInFooter }
            .onEach {
                fillData(order, it)
                // Values built from a null source via string interpolation or toString() can
                // arrive as the literal text "null"; this turns them into an empty line instead.
                if (it.value == "null") {
                    it.value = ""
                }
            }

    fun getLayoutIdThroughSettings(): Int = when {
        useAlternativeLayout -> R.layout.new_order_overview_item_line_column
        else -> R.layout.new_order_overview_item_line
    }

    private fun fillData(order: Order, orderLine: OrderLine) {
        try {

            // maintenance-only lines stay untouched for non-maintenance orders
            if (orderLine.orderType == OrderType.MAINTENANCE && order.type.isMaintenance().not()) {
                return
            }

            when (orderLine.type) {

                Type.TEXT -> {
                    // The getter is looked up by name at runtime through reflection, so a
                    // getterName that does not match a public no-argument method of Order throws
                    // NoSuchMethodException and ends in the catch below.
                    val stringText = order::class.java.getMethod(orderLine.getterName).invoke(order)
                    orderLine.value = stringText?.toString()?.trim() ?: ""
                }

                Type.BRANCH -> {
                    val openingTime = order::class.java.getMethod(orderLine.getterName).invoke(order) as? Branch
                    orderLine.value = openingTime?.value ?: ""
                }

                Type.CALENDAR_DATE -> {
                    val calendarDate = order::class.java.getMethod(orderLine.getterName).invoke(order) as? Calendar
                            ?: run {
                                orderLine.value = ""
                                return
                            }

                    // A new formatter is created on each call because SimpleDateFormat is not
                    // thread-safe. For example, 5 March 2024 becomes "05.03.2024".
                    val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
                    val date = simpleDateFormat.formatOrNull(calendarDate.time)
                    orderLine.value = date ?: ""
                }

                Type.CALENDAR_TIME -> {
                    val calendarDate = order::class.java.getMethod(orderLine.getterName).invoke(order) as? Calendar
                            ?: run {
                                orderLine.value = ""
                                return
                            }

                    // This uses the 24-hour clock, so 14:07 is shown as "14:07".
                    val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.GERMANY)
                    val date = simpleDateFormat.formatOrNull(calendarDate.time)
                    orderLine.value = date ?: ""
                }

                Type.BOOLEAN -> {
                    // A null or non-Boolean result is treated as false and shown as "Nein".
                    val answer: Boolean = order::class.java.getMethod(orderLine.getterName).invoke(order) as? Boolean ?: false
                    orderLine.value = when (answer) {
                        true -> "Ja"
                        else -> "Nein"
                    }
                }

                Type.INSTALL_REASON -> {
                    val installReason = order::class.java.getMethod(orderLine.getterName).invoke(order) as? InstallReason
                    orderLine.value = installReason?.value ?: ""
                }

                Type.INSTALL_SYSTEM_INFORMATION_LIST -> {
                    val systemInformation = order::class.java.getMethod(orderLine.getterName).invoke(order) as? List<InstallSystemInformation>
                    orderLine.value = systemInformation?.map { it.value.default("") }?.joinToString("\n") ?: ""
                }

                Type.ADDRESS_CONSUMER -> {
                    val address = order.getAddressByType(AddressType.CONSUMER) ?: run {
                        orderLine.value = ""
                        return
                    }
                    prepareAddress(orderLine, address)
                }

                Type.ADDRESS_CONTRACT -> {
                    val address = order.getAddressByType(AddressType.CONTRACT) ?: run {
                        orderLine.value = ""
                        return
                    }
                    prepareAddress(orderLine, address)
                }

                Type.ADDRESS_BILL -> {
                    val address = order.getAddressByType(AddressType.BILL) ?: run {
                        orderLine.value = ""
                        return
                    }
                    prepareAddress(orderLine, address)
                }

                Type.ADDRESS_PLUMBER -> {
                    val address = order.getAddressByType(AddressType.PLUMBER) ?: run {
                        orderLine.value = ""
                        return
                    }
                    prepareAddress(orderLine, address)
                }

                Type.ADDRESS_CUSTOMER -> {
                    val address = order.getAddressByType(AddressType.CUSTOMER) ?: run {
                        orderLine.value = ""
                        return
                    }
                    prepareAddress(orderLine, address)
                }

                Type.ADDRESS_DEVICE -> {
                    val address = order.getAddressByType(AddressType.DEVICE) ?: run {
                        orderLine.value = ""
                        return
                    }
                    prepareAddress(orderLine, address)
                }

                Type.DEVICES_LIST -> {
                    val devices = order::class.java.getMethod(orderLine.getterName).invoke(order) as? List<Device>
                    // Each device takes one line, formatted as "no | category | type".
                    orderLine.value = devices?.joinToString("\n") { "${it.no} | ${it.category} | ${it.type}" } ?: ""
                }

                Type.DEVICE_LOCATIONS -> {
                    val devices = order::class.java.getMethod(orderLine.getterName).invoke(order) as? List<Device>
                    // Devices without a location are skipped, so two devices with locations
                    // "Keller" and none give "Keller".
                    orderLine.value = devices?.filter { it.location != null }?.joinToString(", ") { it.location!! } ?: ""
                }

                Type.DEVICE_ADD_LOCATION -> {
                    val devices = order::class.java.getMethod(orderLine.getterName).invoke(order) as? List<Device>
                    orderLine.value = devices?.filter { it.additionalLocation != null }?.joinToString(", ") { it.additionalLocation!! }
                            ?: ""
                }

                Type.ADDRESS_ADDITIONAL -> addNewAddressWithoutTypeForDynamicView(order, orderLine)

                Type.BALANCE -> {
                    val balance = order::class.java.getMethod(orderLine.getterName).invoke(order) as? Balance
                            ?: run {
                                orderLine.value = ""
                                return
                            }
                    // The amount and currency are joined with a single space, for example "12.5
                    // EUR".
                    orderLine.value = "${balance.value} ${balance.currency}"
                }

                Type.DOCUMENT -> {
                    val content = order::class.java.getMethod(orderLine.getterName).invoke(order) as? String
                            ?: run {
                                orderLine.value = ""
                                return
                            }
                    // FROM_HTML_MODE_LEGACY separates block elements with two newlines.
                    // LinkMovementMethod is attached so that links in the parsed HTML respond to
                    // taps in the TextView.
                    orderLine.value = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    orderLine.viewValueActions = {
                        it.movementMethod = LinkMovementMethod.getInstance()
                    }
                }

                Type.DEVICE_SERVICE_PROVIDER -> {
                    val devices = order::class.java.getMethod(orderLine.getterName).invoke(order) as? List<Device>
                    orderLine.value = devices?.filter { it.serviceProvider != null }?.joinToString(", ") { it.serviceProvider!! }
                            ?: ""
                }

                Type.METER_VALUES_OVERVIEW -> {
                    val content = order::class.java.getMethod(orderLine.getterName).invoke(order) as? List<*>
                    // An empty or missing list leaves the previous value on the line unchanged,
                    // unlike the other types, which reset it to an empty string.
                    if (content.isNullOrEmpty().not()) {
                        prepareMeterValuesOverview(content!!, orderLine)
                    }
                }

                Type.MAINTENANCE_RESOURCE -> {
                    // Unlike the "as?" casts above, this is a hard cast: a non-null result of
                    // another type throws ClassCastException and shows the error value.
                    val resource = order.callMethodByName(orderLine.getterName) as Resource? ?: run {
                        orderLine.value = ""
                        return
                    }
                    resource.createViewForOrderView(orderLine)
                }

                Type.MAINTENANCE_FUNCTIONAL_LOCATION -> {
                    val functionalLocation = order.callMethodByName(orderLine.getterName) as FunctionalLocation? ?: run {
                        orderLine.value = ""
                        return
                    }
                    functionalLocation.createViewForOrderView(orderLine)
                }

                Type.INSTALLATION_STATUS_BUTTON -> {
                    // Nothing is computed here; the line only receives a click action, and the
                    // dialog opens only when the context passed in is an Activity.
                    orderLine.showButtonWithCustomAction = { _: Button, context: Context ->
                        val activity = context as? Activity?
                        if (activity != null) {
                            createAndShowDialogForInstallationStatus(activity, order)
                        }
                    }
                }

                else -> {
                    // Types without a branch of their own fall back to toString(), and the missing
                    // handling is logged at error level.
                    val content = order::class.java.getMethod(orderLine.getterName).invoke(order) as? Any?
                    orderLine.value = content?.toString() ?: ""
                    Bugfender.e(TAG, "WARNUNG: Dieses Feld wurde noch nicht implementiert: ${orderLine.type}")
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and turns into a visible "Error EX" value, so a single bad
            // getter name or cast never stops the rest of the list from being filled.
            Bugfender.e(TAG, "OrderViewHelper#fillData, ex=$e")
            orderLine.value = "Error EX"
        }
    }
}
