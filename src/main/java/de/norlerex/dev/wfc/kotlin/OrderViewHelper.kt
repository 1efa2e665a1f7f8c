/*
 * Fills a LinearLayout with one inflated view per order address whose type is not plumber,
 * contract or consumer. Each view's text is built from the name, address string, option, contact
 * person, field values and customer number, one per line, with empty parts left out.
 */
package de.norlerex.dev.wfc.kotlin

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.norlerex.R
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.model.Order

object OrderViewHelper {
    /**
     * Erzeugt neue Views für Adressen, die weder [AddressType.PLUMBER], [AddressType.CONTRACT]
     * noch [AddressType.CONSUMER] sind.
     * @param layoutForAddresses Das Layout, wo die neuen Views hinzugefügt werden
     */
    fun addNewAddressWithoutType(order: Order, context: Context, layoutForAddresses: LinearLayout) {
        // Clearing first means repeated calls replace the views instead of duplicating them; with
        // null addresses the layout stays empty.
        layoutForAddresses.removeAllViews()
        order.addresses?.filter { it.type != AddressType.PLUMBER && it.type != AddressType.CONTRACT && it.type != AddressType.CONSUMER }?.forEach {
            val assembledName = when {
                !it.firstName.isNullOrBlank() && !it.lastName.isNullOrBlank() -> it.firstName + " " + it.lastName
                !it.firstName.isNullOrBlank() -> it.firstName
                !it.lastName.isNullOrBlank() -> it.lastName
                else -> ""
            }
            val assembledAddressString = it.addressString
            val assembledOptionString: String = with (it.option) { if (isNullOrBlank()) "" else "\n$this" }
            val assembledInsuranceString: String = with (it.contactPerson) { if (isNullOrBlank()) "" else "\n$this" }
            var assembledInsuranceField = String()
            // Field values are joined by newlines; while the text so far is blank, the next value
            // is appended without a newline.
            it.fields?.forEach { field ->
                if(assembledInsuranceField.isNullOrBlank()) assembledInsuranceField += field.value else assembledInsuranceField += "\n" + field.value
            }
            if (!assembledInsuranceField.isBlank()) assembledInsuranceField = "\n$assembledInsuranceField"

            var assembledCustomerNr = ""
            if (it.customerNo.isNullOrBlank().not()) assembledCustomerNr = "\n" + it.customerNo

            // Trimming drops the leading newline when there is no name: an empty name with address
            // "Main St 1" gives just "Main St 1".
            val addressString = "$assembledName\n$assembledAddressString$assembledOptionString$assembledInsuranceString$assembledInsuranceField$assembledCustomerNr".trim()

            if (!addressString.isNullOrBlank()) {
                val contentView = View.inflate(context, R.layout.order_address_view, null)
                (contentView.findViewById(R.id.tvLabel) as TextView).text = "Weitere Adresse:"
                (contentView.findViewById(R.id.tvValue) as TextView).text = addressString
                // Without a phone number the phone view is hidden rather than left empty.
                if (!it.phoneNo.isNullOrBlank()) {
                    (contentView.findViewById(R.id.tvPhone) as TextView).text = it.phoneNo
                } else {
                    (contentView.findViewById(R.id.tvPhone) as TextView).visibility = View.GONE
                }
                layoutForAddresses.addView(contentView)
            }
        }
    }
}
