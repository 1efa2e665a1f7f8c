package de.norlerex.dev.wfc.gui.viewholders

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.util.Linkify
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import bayern.kickner.kotlin_extensions_android.makeGone
import bayern.kickner.kotlin_extensions_android.showToast
import de.norlerex.R
import de.norlerex.dev.wfc.WFC
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.enums.CatalogType
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.isAnyEmail
import de.norlerex.dev.wfc.kotlin.isAnyPhoneNumber
import de.norlerex.dev.wfc.kotlin.isNotNullOrBlank
import de.norlerex.dev.wfc.kotlin.isNullOrBlank
import de.norlerex.dev.wfc.kotlin.makeVisible
import de.norlerex.dev.wfc.kotlin.withNewLine
import de.norlerex.dev.wfc.model.Address
import de.norlerex.dev.wfc.model.Catalog
import de.norlerex.dev.wfc.model.CatalogElement
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.DeviceLocation
import de.norlerex.dev.wfc.model.Field
import de.norlerex.dev.wfc.model.InstallationStatus
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.PointOfConsumption
import de.norlerex.dev.wfc.other.SpannableManager
import de.norlerex.dev.wfc.services.CatalogService

fun Activity.createAndShowDialogForInstallationStatus(
        order: Order
) {
    val installationStatus: InstallationStatus? = order.installationStatus
    // Without installation data, only a toast is shown and no dialog opens.
    if (installationStatus == null) {
        this.showToast("Keine aktuelle Einbausituation vorhanden")
        return
    }

    AlertDialog.Builder(this).apply {

        setTitle("Einbausituation")
        val view: View = View.inflate(this@createAndShowDialogForInstallationStatus,
                R.layout.order_view_installation_status_dialog, null)
        setView(view)

        val llInstallationSatatus = view.findViewById<LinearLayoutCompat>(R.id.llInstallationSatatus)
        // Each row is inflated via createLineView, so a null value is shown as "-".
        llInstallationSatatus.addView(createLineView("Identifier Messlokation", installationStatus.meteringPoint))
        llInstallationSatatus.addView(createLineView("Lagebeschreibung", installationStatus.meteringPointPosition))
        llInstallationSatatus.addView(createLineView("Ableseinformation", installationStatus.meterReadingInfo))
        llInstallationSatatus.addView(createLineView("Beschreibung", installationStatus.description))
        llInstallationSatatus.addView(createLineView("EDI-Code", installationStatus.forecastBasis))
        llInstallationSatatus.addView(createLineView("Lastprofil", installationStatus.loadProfile))
        llInstallationSatatus.addView(createLineView("Anschlussleistung", installationStatus.connectionPower?.toString()))
        llInstallationSatatus.addView(createLineView("Versorgungssicherheit", installationStatus.serviceSecurity))

        val llDeviceLocations = view.findViewById<LinearLayoutCompat>(R.id.llDeviceLocations)
        // A null list leaves this section empty. Each location, including the last, ends with a
        // dividing line.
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
            // Point-of-consumption rows are added only when one exists. Otherwise the location
            // goes straight to its divider.
            if (pointOfConsumption != null) {
                llDeviceLocations.addView(createLineView("Verbrauchsstelle", pointOfConsumption.name))
                llDeviceLocations.addView(createLineView("Zusatzinfo Verbrauchsstelle", pointOfConsumption.description))
                llDeviceLocations.addView(createLineView("Wohnungsnummer", pointOfConsumption.apartmentNo))
            }

            llDeviceLocations.addView(dividingLine())
        }

        // The dialog is created first so the close button's listener can refer to it.
        val dialog: AlertDialog = create()
        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}

private fun Activity.createLineView(key: String?, value: String?): View {
    // The row layout comes from OrderViewHelper.layoutIdThroughSettings rather than a fixed
    // resource.
    val line: View = View.inflate(this, OrderViewHelper.layoutIdThroughSettings, null)

    val tvKey = line.findViewById<TextView>(R.id.tvKey)
    val tvValue = line.findViewById<TextView>(R.id.tvValue)

    tvKey.text = key
    // A null value shows "-", so every label always has a visible value.
    tvValue.text = value ?: "-"

    return line
}

private fun Activity.dividingLine(): View = View.inflate(this, R.layout.dividing_line, null)

@ExperimentalStdlibApi
fun prepareMeterValuesOverview(devices: List<Device>, orderLine: OrderViewHelper.OrderLine) {
    orderLine.setValue("Zählerstände")
    orderLine.setViewValueActions {
        // The clicked view's grandparent must be the LinearLayoutCompat holding the order line's
        // content, or this cast throws; each device row is appended to it on every click.
        val llContent: LinearLayoutCompat = it.parent.parent as LinearLayoutCompat
        devices
                .filter { it.codes.isNotEmpty() }
                .forEach { device ->
                    val line: View = View.inflate(llContent.context, OrderViewHelper.layoutIdThroughSettings, null)

                    val tvKey = line.findViewById<TextView>(R.id.tvKey)
                    val tvValue = line.findViewById<TextView>(R.id.tvValue)

                    tvKey.text = device.no

                    // pad all codes to the longest one so the values line up
                    val spaceCount: Int = device.codes.maxOf { it.code.length }
                    tvValue.text = device.codes.joinToString(separator = "\n", postfix = "\n") {
                        it.code + " ".repeat(spaceCount - it.code.length) + " =  " + it.value
                    }.trim()
                    // The padding only lines the values up in a fixed-width font.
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
            // When both names are present they are joined with a space. Otherwise whichever one
            // exists is used, and the company, if present, goes on the line above.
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
    orderLine.setValue(value)

    orderLine.setViewValueActions { view: View ->

        if (optionFormated.isNotNullOrBlank()) {

            val v: View = view.context.inflate(OrderViewHelper.layoutIdThroughSettings)

            val tvKey = v.findViewById<TextView>(R.id.tvKey)
            val tvValue = v.findViewById<TextView>(R.id.tvValue)
            val line = v.findViewById<View>(R.id.line)

            // Hiding the divider and the key lets the value stand alone as part of the address
            // block.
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

            // The links are added after the text is set. Each ADDRESS_PATTERN match becomes a
            // "geo:0,0?q=" URI that searches for the matched text.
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
            // The key number keeps a gray label, unlike the other address rows.
            tvKey.setText(R.string.key_number)
            tvKey.setTextColor(Color.GRAY)
            tvValue.text = address.keyNo

            (view.parent.parent as LinearLayoutCompat).addView(v)
        }

        // collect all field values, with click actions on e-mails and phone numbers

        val emailSpannableManager = SpannableManager()

        val allValues = StringBuilder()

        address.fields.forEach { field: Field ->

            if (field.isAnyEmail()) {
                emailSpannableManager.addAction(
                        SpannableManager.SpannableAction(field.value,
                                SpannableManager.getDefaultActionForEmail(field.value, view.context)))
            } else if (field.isAnyPhoneNumber()) {
                emailSpannableManager.addAction(
                        SpannableManager.SpannableAction(field.value,
                                SpannableManager.getDefaultActionForPhoneNumber(field.value, view.context)))
            }
            // The newline goes only between values, so the text never starts with one.
            if (allValues.isNotEmpty()) {
                allValues.append("\n")
            }
            allValues.append(field.value)
        }

        // The source is set only when there is some text. The actions registered above are applied
        // by setToTextView.
        if (!allValues.isBlank()) {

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

            // This uses its own manager, so the phone action is applied only to the phone text.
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
    return when (type) {
        AddressType.CONSUMER -> CatalogElement.AddressFields7Consumer.MOBILE_PHONE_NUMBER.value
        AddressType.CUSTOMER -> CatalogElement.AddressFields11Customer.MOBILE_PHONE_NUMBER.value
        AddressType.CONTRACT -> CatalogElement.AddressFields8Contract.MOBILE_PHONE_NUMBER.value
        // An empty string marks address types that have no mobile phone field.
        AddressType.BILL -> ""
        AddressType.PLUMBER -> CatalogElement.AddressFields10Plumber.MOBILE_PHONE_NUMBER.value
        AddressType.DEVICE -> ""
    }
}

/**
 * Get a actual mail location code for [AddressType].
 */
fun getMailCatalogElement(type: AddressType): String {
    return when (type) {
        AddressType.CONSUMER -> CatalogElement.AddressFields7Consumer.E_MAIL.value
        // An empty string marks address types that have no e-mail field.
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
    return CatalogService.getInstance()
            .getCatalogByType(when (type) {
                AddressType.CONSUMER -> CatalogType.ADDRESS_FIELDS_7_CONSUMER
                AddressType.CONTRACT -> CatalogType.ADDRESS_FIELDS_8_CONTRACT
                // BILL and DEVICE have no address field catalog type and pass null.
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

    // Starts empty so the line shows nothing when no address qualifies.
    orderLine.setValue("")

    val addressBuilder = StringBuilder()

    // only addresses whose type is not a known AddressType
    order.addresses?.filter {
        // Only addresses whose type is not a known AddressType are kept. An empty result becomes
        // null so forEach is skipped and the line keeps the "" set above.
        !AddressType.values().contains(it.type) }.let {
        if (it.isEmpty()) {
            null
        } else {
            it
        }
    }?.forEach { address: Address ->

        if (addressBuilder.isNotEmpty()) {
            // A blank line separates consecutive addresses, but none comes before the first.
            addressBuilder.append("\n\n")
        }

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

        val option = if (!address.option.isNullOrBlank()) "\n${address.option}" else ""

        val contactPerson =
                if (!address.contactPerson.isNullOrBlank()) "\n${address.contactPerson}" else ""

        val customerNo = if (!address.customerNo.isNullOrBlank()) "\n${address.customerNo}" else ""

        var allValues = ""
        address.fields?.forEach { field: Field ->
            allValues += if (allValues.isBlank()) field.value else "\n" + field.value
        }
        if (allValues.isNotBlank()) allValues =
                "\n$allValues"

        // The order is name/company, address, option, contact person, field values, customer
        // number.
        addressBuilder.append(addressFormated + option + contactPerson + allValues + customerNo)

        // setValue runs on every pass with all the text collected so far, so the last pass shows
        // every address. The phone number always comes after the customer number.
        if (addressBuilder.isNotBlank()) {
            if (address.phoneNo.isNotNullOrBlank()) {
                addressBuilder.append("\n" + address.phoneNo)
            }
            orderLine.setValue(addressBuilder.toString().trim())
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
    // A null or blank value hides the view. The text is still set, with null becoming "".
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
    // A blank value also clears the text, so no old link stays in a hidden view.
    if (value.isNullOrBlank()) {
        text = ""
        visibility = View.GONE
    } else {
        text = value
        visibility = View.VISIBLE
        // Links are added after the text is set, as in prepareAddress.
        Linkify.addLinks(this, WFC.ADDRESS_PATTERN, "geo:0,0?q=")
    }
}
