/*
 * Turns an order into the rows of the order overview. The configured rows from
 * DynamicOrderViewStorage that belong in the header or footer are filled in place by fillData.
 * fillData reads each value from the order, by reflection through the row's getter name or by
 * address type, and formats it as text. Rows that need real views get a viewValueActions or
 * showButtonWithCustomAction lambda, which the view layer later runs with the value TextView or a
 * button; address and meter value rows use these lambdas to add extra rows to the layout two
 * levels above the value view. The installation status button opens a dialog built from the
 * order's installation status and device locations, and free helpers format untyped addresses into
 * one text or set and hide TextViews.
 */
package de.norlerex.dev.wfc.gui.viewholders

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.text.HtmlCompat
import bayern.kickner.kotlin_extensions_android.makeGone
import bayern.kickner.kotlin_extensions_android.showToast
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.WFC
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.enums.CatalogType
import de.norlerex.dev.wfc.kotlin.callMethodByName
import de.norlerex.dev.wfc.kotlin.default
import de.norlerex.dev.wfc.kotlin.formatOrNull
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.isAnyEmail
import de.norlerex.dev.wfc.kotlin.isAnyPhoneNumber
import de.norlerex.dev.wfc.kotlin.isNotNullOrBlank
import de.norlerex.dev.wfc.kotlin.isNullOrBlank
import de.norlerex.dev.wfc.kotlin.makeVisible
import de.norlerex.dev.wfc.kotlin.withNewLine
import de.norlerex.dev.wfc.managers.DynamicOrderViewStorage
import de.norlerex.dev.wfc.model.Address
import de.norlerex.dev.wfc.model.Balance
import de.norlerex.dev.wfc.model.Branch
import de.norlerex.dev.wfc.model.Catalog
import de.norlerex.dev.wfc.model.CatalogElement
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.DeviceLocation
import de.norlerex.dev.wfc.model.Field
import de.norlerex.dev.wfc.model.InstallReason
import de.norlerex.dev.wfc.model.InstallSystemInformation
import de.norlerex.dev.wfc.model.InstallationStatus
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.PointOfConsumption
import de.norlerex.dev.wfc.model.maintenance.FunctionalLocation
import de.norlerex.dev.wfc.model.maintenance.Resource
import de.norlerex.dev.wfc.other.SpannableManager
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.services.CatalogService
import de.norlerex.dev.wfc.services.SettingsService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object OrderViewHelper {

    /**
     * One configurable overview row. The two show flags decide whether createListFromOrder picks
     * the row, type picks the fillData branch, and getterName names the no-argument order method
     * that most branches call. value and the two lambdas are outputs that fillData writes in
     * place. As a data class, equals and hashCode cover every constructor property, so the lambdas
     * are compared by reference.
     */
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
                         var showButtonWithCustomAction: ((button: Button, context: Context) -> Unit)? = null,
                         val isShortName: Boolean = false, val visible: Boolean = false)

    enum class Visibility {
        OPEN_ORDER,
        DONE_ORDERS,
        ALL
    }

    /**
     * fillData leaves MAINTENANCE rows alone for orders whose type is not maintenance; DEFAULT
     * rows are filled for every order.
     */
    enum class OrderType(val identifier: String) {
        DEFAULT(""),
        MAINTENANCE("(i) ")
    }

    /**
     * Read once, when the object is first initialised; layoutIdThroughSettings returns a layout
     * based on this captured value rather than reading the setting again.
     */
    private val useAlternativeLayout: Boolean = SettingsService.settings.useAlternativeLayout

    /**
     * Chooses the fillData branch. MAINTENANCE_ITEMS and MAINTENANCE_CHECKLISTS have no branch of
     * their own, so they fall through to the generic toString branch, which also logs a warning.
     */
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
     * The filtered list holds the storage's own OrderLine objects, not copies, so filling them
     * changes the stored rows, and every call overwrites the values from the previous order.
     */
    fun createListFromOrder(order: Order): List<OrderLine> = DynamicOrderViewStorage.storedSettings
            .filter { it.showInHeader || it.showInFooter }
            .onEach {
                fillData(order, it)
                // A value that is the literal text "null" is shown as an empty row. A Spanned
                // value never equals the String, so HTML rows are not affected.
                if (it.value == "null") {
                    it.value = ""
                }
            }

    /**
     * Every row this file inflates uses this id, so both layouts must provide tvKey and tvValue,
     * and the address rows also need a view with the id line.
     */
    val layoutIdThroughSettings: Int get() = when {
        useAlternativeLayout -> R.layout.new_order_overview_item_line_column
        else -> R.layout.new_order_overview_item_line
    }

    /**
     * Writes the row's value and optional view lambdas for one order. Any exception in any branch,
     * such as a missing getter or a failed cast, is logged, and the row shows "Error EX" instead
     * of ending the list building.
     */
    private fun fillData(order: Order, orderLine: OrderLine) {
        try {

            // maintenance-only lines stay untouched for non-maintenance orders
            if (orderLine.orderType == OrderType.MAINTENANCE && order.type.isMaintenance().not()) {
                return
            }

            when (orderLine.type) {

                Type.TEXT -> {
                    // getMethod finds only public methods with no parameters, including inherited
                    // ones. A getterName that matches none throws NoSuchMethodException, which the
                    // outer catch handles. A null result becomes "".
                    val stringText = order::class.java.getMethod(orderLine.getterName).invoke(order)
                    orderLine.value = stringText?.toString()?.trim() ?: ""
                }

                Type.BRANCH -> {
                    // A result that is null or not a Branch gives an empty value.
                    val openingTime = order::class.java.getMethod(orderLine.getterName).invoke(order) as? Branch
                    orderLine.value = openingTime?.value ?: ""
                }

                Type.CALENDAR_DATE -> {
                    val calendarDate = order::class.java.getMethod(orderLine.getterName).invoke(order) as? Calendar
                            ?: run {
                                orderLine.value = ""
                                return
                            }

                    // The pattern gives a two-digit day and month and a four-digit year, separated
                    // by dots. A new formatter is built on every call, so no SimpleDateFormat
                    // instance is shared.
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

                    // 24-hour clock with two-digit fields, e.g. a quarter past nine in the morning
                    // becomes "09:15".
                    val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.GERMANY)
                    val date = simpleDateFormat.formatOrNull(calendarDate.time)
                    orderLine.value = date ?: ""
                }

                Type.BOOLEAN -> {
                    // Both null and a result that is not a Boolean count as false and show "Nein".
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
                    // The cast is unchecked, so the elements are not verified until it.value is
                    // read; a wrong element type throws there and is caught below.
                    val systemInformation = order::class.java.getMethod(orderLine.getterName).invoke(order) as? List<InstallSystemInformation>
                    orderLine.value = systemInformation?.map { it.value.default("") }?.joinToString("\n") ?: ""
                }

                Type.ADDRESS_CONSUMER -> {
                    // The six address branches differ only in the AddressType they look up. A
                    // missing address empties the row; otherwise prepareAddress sets the value and
                    // attaches the extra-row lambda.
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
                    // One device per line as number, category and type separated by " | ", e.g.
                    // two devices give two lines.
                    orderLine.value = devices?.joinToString("\n") { "${it.no} | ${it.category} | ${it.type}" } ?: ""
                }

                Type.DEVICE_LOCATIONS -> {
                    val devices = order::class.java.getMethod(orderLine.getterName).invoke(order) as? List<Device>
                    // Devices without a location are skipped, e.g. locations "A", null and "B"
                    // give "A, B"; an empty or null list gives "".
                    orderLine.value = devices?.filter { it.location != null }?.joinToString(", ") { it.location!! } ?: ""
                }

                Type.DEVICE_ADD_LOCATION -> {
                    val devices = order::class.java.getMethod(orderLine.getterName).invoke(order) as? List<Device>
                    orderLine.value = devices?.filter { it.additionalLocation != null }?.joinToString(", ") { it.additionalLocation!! }
                            ?: ""
                }

                // Collects every address whose type is not a known AddressType into one multi-line
                // value.
                Type.ADDRESS_ADDITIONAL -> addNewAddressWithoutTypeForDynamicView(order, orderLine)

                Type.BALANCE -> {
                    val balance = order::class.java.getMethod(orderLine.getterName).invoke(order) as? Balance
                            ?: run {
                                orderLine.value = ""
                                return
                            }
                    // Value and currency joined by a space, e.g. 12.5 and EUR give "12.5 EUR".
                    orderLine.value = "${balance.value} ${balance.currency}"
                }

                Type.DOCUMENT -> {
                    val content = order::class.java.getMethod(orderLine.getterName).invoke(order) as? String
                            ?: run {
                                orderLine.value = ""
                                return
                            }
                    // The value stays a Spanned, not a String, so the formatting and links from
                    // the HTML survive. The action below sets LinkMovementMethod on the value view
                    // so those links react to taps.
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
                    val content = order::class.java.getMethod(orderLine.getterName).invoke(order) as? List<Device>
                    // With a null or empty list neither the value nor the action is set here.
                    if (content.isNullOrEmpty().not()) {
                        prepareMeterValuesOverview(content!!, orderLine)
                    }
                }

                Type.MAINTENANCE_RESOURCE -> {
                    // This is a hard cast, so a result of another type throws ClassCastException,
                    // which the outer catch turns into "Error EX"; only null takes the empty path.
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
                    // The button action keeps a reference to this order. It opens the dialog only
                    // when the given context is an Activity and does nothing otherwise.
                    orderLine.showButtonWithCustomAction = { _: Button, context: Context ->
                        val activity = context as? Activity?
                        if (activity != null) {
                            activity.createAndShowDialogForInstallationStatus(order)
                        }
                    }
                }

                else -> {
                    // Generic path for types without their own branch: the getter's result is
                    // shown through toString.
                    val content = order::class.java.getMethod(orderLine.getterName).invoke(order) as? Any?
                    orderLine.value = content?.toString() ?: ""
                    Bugfender.e(TAG, "WARNUNG: Dieses Feld wurde noch nicht implementiert: ${orderLine.type}")
                }
            }
        } catch (e: Exception) {
            Bugfender.e(TAG, "OrderViewHelper#fillData, ex=$e")
            orderLine.value = "Error EX"
        }
    }
}

fun Activity.createAndShowDialogForInstallationStatus(
        order: Order
) {
    // Without an installation status the user sees a toast and no dialog opens.
    val installationStatus: InstallationStatus? = order.installationStatus
    if (installationStatus == null) {
        this.showToast("Keine aktuelle Einbausituation vorhanden")
        return
    }

    // All the content is added to the inflated view before create(), and the view is passed to
    // setView so the dialog shows these rows.
    AlertDialog.Builder(this).apply {

        setTitle("Einbausituation")
        val view: View = View.inflate(this@createAndShowDialogForInstallationStatus,
                R.layout.order_view_installation_status_dialog, null)
        setView(view)

        val llInstallationSatatus = view.findViewById<LinearLayoutCompat>(R.id.llInstallationSatatus)
        // Each createLineView call shows "-" for a null value, so every label appears even when
        // its field is empty.
        llInstallationSatatus.addView(createLineView("Identifier Messlokation", installationStatus.meteringPoint))
        llInstallationSatatus.addView(createLineView("Lagebeschreibung", installationStatus.meteringPointPosition))
        llInstallationSatatus.addView(createLineView("Ableseinformation", installationStatus.meterReadingInfo))
        llInstallationSatatus.addView(createLineView("Beschreibung", installationStatus.description))
        llInstallationSatatus.addView(createLineView("EDI-Code", installationStatus.forecastBasis))
        llInstallationSatatus.addView(createLineView("Lastprofil", installationStatus.loadProfile))
        // connectionPower is converted with a safe call, so a null power shows "-" rather than
        // "null".
        llInstallationSatatus.addView(createLineView("Anschlussleistung", installationStatus.connectionPower?.toString()))
        llInstallationSatatus.addView(createLineView("Versorgungssicherheit", installationStatus.serviceSecurity))

        val llDeviceLocations = view.findViewById<LinearLayoutCompat>(R.id.llDeviceLocations)
        // Each device location adds the same block of rows followed by a dividing line, including
        // after the last one. A null list leaves this section empty.
        order.deviceLocations?.forEach { deviceLocation: DeviceLocation ->
            llDeviceLocations.addView(createLineView("Geräteplatznr.", deviceLocation.no))
            llDeviceLocations.addView(createLineView("Bezeichnung", deviceLocation.name))
            llDeviceLocations.addView(createLineView("Gebäude", deviceLocation.building))
            llDeviceLocations.addView(createLineView("Etage", deviceLocation.floor))
            llDeviceLocations.addView(createLineView("Orientierung", deviceLocation.orientation))
            llDeviceLocations.addView(createLineView("Standort", deviceLocation.position))
            llDeviceLocations.addView(createLineView("Schlüsselnummer", deviceLocation.keyNo))
            llDeviceLocations.addView(createLineView("Schlüsselinfo", deviceLocation.keyInfo))
            llDeviceLocations.addView(createLineView("Zusatzinfo", deviceLocation.description))
            llDeviceLocations.addView(createLineView("Max. Zählervorsicherung",
                    deviceLocation.meterFuseProtectionMaxValue))
            llDeviceLocations.addView(createLineView("Ist-Zählervorsicherung", deviceLocation.meterFuseProtectionValue))
            llDeviceLocations.addView(createLineView("Geräteplatzart", deviceLocation.type))

            // Verbrauchsstelle
            val pointOfConsumption: PointOfConsumption? = deviceLocation.pointOfConsumption
            // The three consumption point rows are added only when the location has one.
            if (pointOfConsumption != null) {
                llDeviceLocations.addView(createLineView("Verbrauchsstelle", pointOfConsumption.name))
                llDeviceLocations.addView(createLineView("Zusatzinfo Verbrauchsstelle", pointOfConsumption.description))
                llDeviceLocations.addView(createLineView("Wohnungsnummer", pointOfConsumption.apartmentNo))
            }

            llDeviceLocations.addView(dividingLine())
        }

        // The dialog has to exist before the close button's listener can refer to it, so create()
        // comes before the button is wired and show() comes last.
        val dialog: AlertDialog = create()
        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}

/**
 * Inflates one key/value row with the overview layout. A null value shows as "-", while a null key
 * sets the key text to null.
 */
private fun Activity.createLineView(key: String?, value: String?): View {
    val line: View = View.inflate(this, OrderViewHelper.layoutIdThroughSettings, null)

    val tvKey = line.findViewById<TextView>(R.id.tvKey)
    val tvValue = line.findViewById<TextView>(R.id.tvValue)

    tvKey.text = key
    tvValue.text = value ?: "-"

    return line
}

private fun Activity.dividingLine(): View = View.inflate(this, R.layout.dividing_line, null)

/**
 * Sets a fixed heading as the value. The action later adds one monospaced row per device below it,
 * with the device number as key and one "code = value" line per meter code.
 */
@OptIn(ExperimentalStdlibApi::class)
fun prepareMeterValuesOverview(devices: List<Device>, orderLine: OrderViewHelper.OrderLine) {
    orderLine.value = "Zählerstände"
    // The action relies on the value TextView's grandparent being a LinearLayoutCompat; any other
    // layout makes the cast throw.
    orderLine.viewValueActions = {
        val llContent: LinearLayoutCompat = it.parent.parent as LinearLayoutCompat
        devices
                .filter { it.codes.isNotEmpty() }
                .forEach { device ->
                    val line: View = View.inflate(llContent.context, OrderViewHelper.layoutIdThroughSettings, null)

                    // Each device row is inflated from the same layout as the overview, so it
                    // needs the same tvKey and tvValue ids.
                    val tvKey = line.findViewById<TextView>(R.id.tvKey)
                    val tvValue = line.findViewById<TextView>(R.id.tvValue)

                    tvKey.text = device.no

                    // pad all codes to the longest one so the values line up
                    val spaceCount: Int = device.codes.maxOf { it.code.length }
                    // Example: codes "1.8.0" and "2.8" give a width of 5, so "2.8" gets 2 padding
                    // spaces and both " =  " separators start in the same column. The postfix
                    // newline is removed again by trim, which also strips outer spaces.
                    tvValue.text = device.codes.joinToString(separator = "\n", postfix = "\n") {
                        it.code + " ".repeat(spaceCount - it.code.length) + " =  " + it.value
                    }.trim()
                    // Monospace keeps every character the same width; without it the padding would
                    // not line up.
                    tvValue.typeface = Typeface.MONOSPACE

                    llContent.addView(line)
                }
    }
}

@SuppressLint("SetTextI18n")
fun prepareAddress(orderLine: OrderViewHelper.OrderLine, address: Address) {
    val firstLastNameCompanyFormat = { firstName: String?, lastName: String?, company: String? ->
        val companyFormated = if (company.isNotNullOrBlank()) company!!.withNewLine() else ""
        val usernameFormated = when {
            // With both names present they are joined by a space; with only one, that one is used.
            // For example, a first name alone gives just the first name.
            !firstName.isNullOrBlank() && !lastName.isNullOrBlank() -> "$firstName $lastName"
            !firstName.isNullOrBlank() -> "$firstName"
            !lastName.isNullOrBlank() -> "$lastName"
            else -> ""
        }
        companyFormated + usernameFormated
    }

    val optionFormated: String? = address.option?.isNullOrBlank("")

    val value = firstLastNameCompanyFormat(address.firstName, address.lastName, address.company)
            .ifBlank { "-" }
    orderLine.value = value

    // Each added row hides the separator line, and every row except the key number row hides its
    // key label too, so these rows read as continuation lines of the address.
    orderLine.viewValueActions = { view: View ->

        if (optionFormated.isNotNullOrBlank()) {

            val v: View = view.context.inflate(OrderViewHelper.layoutIdThroughSettings)

            val tvKey = v.findViewById<TextView>(R.id.tvKey)
            val tvValue = v.findViewById<TextView>(R.id.tvValue)
            val line = v.findViewById<View>(R.id.line)

            line.makeGone()
            tvKey.makeGone()
            tvValue.text = optionFormated

            (view.parent.parent as LinearLayoutCompat).addView(v)
        }

        if (address.addressAndContactPerson.isNotNullOrBlank()) {

            val v: View = view.context.inflate(OrderViewHelper.layoutIdThroughSettings)

            val tvKey = v.findViewById<TextView>(R.id.tvKey)
            val tvValue = v.findViewById<TextView>(R.id.tvValue)
            val line = v.findViewById<View>(R.id.line)

            line.makeGone()
            tvKey.makeGone()
            tvValue.text = address.addressAndContactPerson

            (view.parent.parent as LinearLayoutCompat).addView(v)

            // Linkify turns matches of the address pattern into links prefixed with the geo:
            // scheme, so tapping one can open a map app; it runs after the text is set because it
            // scans the current text.
            Linkify.addLinks(tvValue, WFC.ADDRESS_PATTERN, "geo:0,0?q=")
        }

        if (address.customerNo.isNotNullOrBlank()) {

            val v: View = view.context.inflate(OrderViewHelper.layoutIdThroughSettings)

            val tvKey = v.findViewById<TextView>(R.id.tvKey)
            val tvValue = v.findViewById<TextView>(R.id.tvValue)
            val line: View = v.findViewById(R.id.line)

            line.makeGone()
            tvKey.makeGone()
            tvValue.text = address.customerNo

            (view.parent.parent as LinearLayoutCompat).addView(v)
        }

        if (address.keyNo.isNotNullOrBlank()) {

            val v: View = view.context.inflate(OrderViewHelper.layoutIdThroughSettings)

            val tvKey = v.findViewById<TextView>(R.id.tvKey)
            val tvValue = v.findViewById<TextView>(R.id.tvValue)
            val line = v.findViewById<View>(R.id.line)

            line.makeGone()
            // Only the key number row keeps a label, shown in grey with the key number string
            // resource.
            tvKey.setText(R.string.key_number)
            tvKey.setTextColor(Color.GRAY)
            tvValue.text = address.keyNo

            (view.parent.parent as LinearLayoutCompat).addView(v)
        }

        // collect all field values, with click actions on e-mails and phone numbers

        val emailSpannableManager = SpannableManager()

        val allValues = StringBuilder()

        address.fields.forEach { field: Field ->

            if (field.isAnyEmail) {
                // E-mail and phone fields are registered as tappable actions on their own value.
                // Every field value, tappable or not, is still appended below, one per line.
                emailSpannableManager.addAction(
                        SpannableManager.SpannableAction(field.value,
                                SpannableManager.getDefaultActionForEmail(field.value, view.context)))
            } else if (field.isAnyPhoneNumber) {
                emailSpannableManager.addAction(
                        SpannableManager.SpannableAction(field.value,
                                SpannableManager.getDefaultActionForPhoneNumber(field.value, view.context)))
            }
            // A newline is added only between values, so there is no leading newline; e.g. fields
            // "a" and "b" give "a\nb".
            if (allValues.isNotEmpty()) {
                allValues.append("\n")
            }
            allValues.append(field.value)
        }

        if (!allValues.isBlank()) {

            // The joined text is given to the manager after all the actions have been registered,
            // and the manager is then applied to the row's TextView.
            emailSpannableManager.setSource(allValues.toString())

            val v: View = view.context.inflate(OrderViewHelper.layoutIdThroughSettings)

            val line = v.findViewById<View>(R.id.line)
            line.makeGone()

            val tvKey = v.findViewById<View>(R.id.tvKey)
            tvKey.makeGone()
            val tv = v.findViewById<TextView>(R.id.tvValue)

            emailSpannableManager.setToTextView(tv)

            (view.parent.parent as LinearLayoutCompat).addView(v)
        }

        if (!address.phoneNo.isNullOrBlank()) {

            // The phone number gets its own manager, so its tap action is separate from the field
            // actions above.
            val phoneSSM = SpannableManager()

            val v: View = view.context.inflate(OrderViewHelper.layoutIdThroughSettings)

            val tvKey = v.findViewById<TextView>(R.id.tvKey)
            val tvValue = v.findViewById<TextView>(R.id.tvValue)
            val line = v.findViewById<View>(R.id.line)

            line.makeGone()
            tvKey.makeGone()

            phoneSSM.setSource(address.phoneNo)
            phoneSSM.addAction(SpannableManager.SpannableAction(address.phoneNo,
                    SpannableManager.getDefaultActionForPhoneNumber(address.phoneNo, view.context)))
            phoneSSM.setToTextView(tvValue)

            (view.parent.parent as LinearLayoutCompat).addView(v)
        }
    }
}

/**
 * Get a actual telocation code for [AddressType].
 */
fun getPhoneCatalogElement(type: AddressType): String {
    // The when is used as a return value without an else, so it must cover every AddressType; a
    // new type will not compile until it is added here. BILL and DEVICE return an empty code.
    return when (type) {
        AddressType.CONSUMER -> CatalogElement.AddressFields7Consumer.MOBILE_PHONE_NUMBER.value
        AddressType.CUSTOMER -> CatalogElement.AddressFields11Customer.MOBILE_PHONE_NUMBER.value
        AddressType.CONTRACT -> CatalogElement.AddressFields8Contract.MOBILE_PHONE_NUMBER.value
        AddressType.BILL -> ""
        AddressType.PLUMBER -> CatalogElement.AddressFields10Plumber.MOBILE_PHONE_NUMBER.value
        AddressType.DEVICE -> ""
    }
}

/**
 * Get a actual mail location code for [AddressType].
 */
fun getMailCatalogElement(type: AddressType): String {
    // Like the phone lookup but for e-mail; CUSTOMER, BILL and DEVICE return an empty code.
    return when (type) {
        AddressType.CONSUMER -> CatalogElement.AddressFields7Consumer.E_MAIL.value
        AddressType.CUSTOMER -> ""
        AddressType.CONTRACT -> CatalogElement.AddressFields8Contract.E_MAIL.value
        AddressType.BILL -> ""
        AddressType.PLUMBER -> CatalogElement.AddressFields10Plumber.E_MAIL.value
        AddressType.DEVICE -> ""
    }
}

/**
 * Get the address field catalog for [AddressType].
 */
private fun getCatalogForAddress(type: AddressType): Catalog {
    // BILL and DEVICE pass null as the catalog type to getCatalogByType.
    return CatalogService.getInstance()
            .getCatalogByType(when (type) {
                AddressType.CONSUMER -> CatalogType.ADDRESS_FIELDS_7_CONSUMER
                AddressType.CONTRACT -> CatalogType.ADDRESS_FIELDS_8_CONTRACT
                AddressType.BILL -> null
                AddressType.PLUMBER -> CatalogType.ADDRESS_FIELDS_10_PLUMBER
                AddressType.CUSTOMER -> CatalogType.ADDRESS_FIELDS_11_CUSTOMER
                AddressType.DEVICE -> null
            })
}

/**
 * Add a new dynamic view line with all previous address components but without
 * type information.
 */
fun addNewAddressWithoutTypeForDynamicView(order: Order, orderLine: OrderViewHelper.OrderLine) {

    // The value starts empty, so with no matching addresses the row stays blank.
    orderLine.value = ""

    val addressBuilder = StringBuilder()

    // only addresses whose type is not a known AddressType
    order.addresses?.filter {
        // Addresses whose type is one of the AddressType constants are left to the typed ADDRESS_*
        // rows.
        !AddressType.values().contains(it.type) }?.let {
        if (it.isEmpty()) {
            null
        } else {
            it
        }
    }?.forEach { address: Address ->

        if (addressBuilder.isNotEmpty()) {
            // A blank line separates each address from the next.
            addressBuilder.append("\n\n")
        }

        // Unlike prepareAddress, the name part is also passed through withNewLine, so
        // addressString follows it.
        val firstLastNameCompanyFormat = { firstName: String?,
                                           lastName: String?,
                                           company: String? ->
            val companyFormated = if (company.isNotNullOrBlank()) company!!.withNewLine() else ""

            val usernameFormated = when {
                !firstName.isNullOrBlank() && !lastName.isNullOrBlank() -> "$firstName $lastName"
                !firstName.isNullOrBlank() -> "$firstName"
                !lastName.isNullOrBlank() -> "$lastName"
                else -> ""
            }

            companyFormated + usernameFormated.withNewLine()
        }

        val addressFormated = firstLastNameCompanyFormat(
                address.firstName, address.lastName, address.company) + address.addressString

        // Option, contact person and customer number each start with a newline only when present,
        // so empty parts add no blank lines.
        val option = if (!address.option.isNullOrBlank()) "\n${address.option}" else ""

        val contactPerson =
                if (!address.contactPerson.isNullOrBlank()) "\n${address.contactPerson}" else ""

        val customerNo = if (!address.customerNo.isNullOrBlank()) "\n${address.customerNo}" else ""

        var allValues = ""
        // A value is appended without a newline while the collected text is still blank, e.g.
        // fields "" and "x" give "x", not "\nx".
        address.fields?.forEach { field: Field ->
            allValues += if (allValues.isBlank()) field.value else "\n" + field.value
        }
        if (allValues.isNotBlank()) allValues =
                "\n$allValues"

        addressBuilder.append(addressFormated + option + contactPerson + allValues + customerNo)

        // The value is set on every pass with all the text collected so far, so the last pass shows
        // every address. The phone number always comes after the customer number.
        if (addressBuilder.isNotBlank()) {
            if (address.phoneNo.isNotNullOrBlank()) {
                addressBuilder.append("\n" + address.phoneNo)
            }
            // trim removes the leading and trailing whitespace of the whole text, including any
            // trailing newline from the last part.
            orderLine.value = addressBuilder.toString().trim()
        }
    }
}

/**
 * Sets [value] on the [TextView] (or "" if null) and hides it if the value is null or blank.
 *
 * @param value String?
 */
@SuppressLint("SetTextI18n")
fun TextView.setTextOrGone(value: String?) {
    // makeGone and makeVisible are both used, so a reused view that was hidden becomes visible
    // again when it gets a value.
    if (value.isNullOrBlank()) makeGone() else makeVisible()
    text = value ?: ""
}

/**
 * Sets [value] on the [TextView] and links it as an address, or clears and hides
 * the [TextView] if the value is null or blank.
 *
 * @param value String?
 */
@SuppressLint("SetTextI18n")
fun TextView.setAddressAndLinkOrGone(value: String?) {
    if (value.isNullOrBlank()) {
        text = ""
        visibility = View.GONE
    } else {
        text = value
        visibility = View.VISIBLE
        // Called after the text is set, because Linkify scans the text the TextView currently
        // holds.
        Linkify.addLinks(this, WFC.ADDRESS_PATTERN, "geo:0,0?q=")
    }
}
