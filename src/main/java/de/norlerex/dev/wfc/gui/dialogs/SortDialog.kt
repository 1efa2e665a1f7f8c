/*
 * Shows a single-choice sort dialog whose checked button starts at the current comparatorType of
 * OrderService's order adapter. When there is no adapter or the type has no button, it starts at
 * date descending. Apply maps the checked button back to a ComparatorType, stores it in shared
 * preferences, sets it on the adapter and then calls onSelected. The dialog is built once in init,
 * and show() only displays it.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.view.View
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog

import de.norlerex.R
import de.norlerex.dev.wfc.enums.ComparatorType
import de.norlerex.dev.wfc.managers.SharedPrefsSettings
import de.norlerex.dev.wfc.services.OrderService

/**
 * activityContext is used to inflate the layout and build the dialog, and it stays captured by the
 * Apply listener for storing the choice.
 */
class SortDialog(
    activityContext: Activity,
    private val onSelected: ((ComparatorType) -> Unit)? = null
) {
    private val alertDialog: AlertDialog

    init {
        val inflater = View.inflate(activityContext, R.layout.dialog_sort, null)

        val alertDialogBuilder = AlertDialog.Builder(activityContext)
            .setView(inflater)
            .setTitle(R.string.sort_header)
            .setCancelable(true)

        val radioGroup = inflater.findViewById<RadioGroup>(R.id.radioGroup_sort)

        // Null when no adapter is set; that and any type without a button fall to the else branch
        // below.
        val previous = OrderService.getInstance().orderAdapter?.comparatorType

        val toBeChecked = when (previous) {
            ComparatorType.STREET_ASC -> R.id.radioButton_sort_street_asc
            ComparatorType.STREET_DESC -> R.id.radioButton_sort_street_desc
            ComparatorType.AREA_ASC -> R.id.radioButton_sort_area_asc
            ComparatorType.AREA_DESC -> R.id.radioButton_sort_area_desc
            ComparatorType.DEVICE_LOCATION_ASC -> R.id.radioButton_sort_address_option_asc
            ComparatorType.DEVICE_LOCATION_DESC -> R.id.radioButton_sort_address_option_desc
            ComparatorType.DATE_ASC -> R.id.radioButton_sort_date_acs
            ComparatorType.DISTRICT_ASC -> R.id.radioButton_sort_address_option_district_asc
            ComparatorType.DISTRICT_DESC -> R.id.radioButton_sort_address_option_district_desc
            ComparatorType.COLOR -> R.id.radioButton_sort_address_option_color
            ComparatorType.READING_GROUP_ASC -> R.id.radioButton_sort_reading_group_asc
            ComparatorType.READING_GROUP_DESC -> R.id.radioButton_sort_reading_group_desc
            else -> R.id.radioButton_sort_date_desc
        }

        radioGroup.check(toBeChecked)

        // There is no negative button; leaving by back or an outside tap changes nothing, because
        // only Apply stores or applies a choice.
        alertDialogBuilder.setPositiveButton(R.string.apply) { _, _ ->
            val selected = when (radioGroup.checkedRadioButtonId) {
                R.id.radioButton_sort_street_asc -> ComparatorType.STREET_ASC
                R.id.radioButton_sort_street_desc -> ComparatorType.STREET_DESC
                R.id.radioButton_sort_area_asc -> ComparatorType.AREA_ASC
                R.id.radioButton_sort_area_desc -> ComparatorType.AREA_DESC
                R.id.radioButton_sort_address_option_asc -> ComparatorType.DEVICE_LOCATION_ASC
                R.id.radioButton_sort_address_option_desc -> ComparatorType.DEVICE_LOCATION_DESC
                R.id.radioButton_sort_date_acs -> ComparatorType.DATE_ASC
                R.id.radioButton_sort_date_desc -> ComparatorType.DATE_DESC
                R.id.radioButton_sort_address_option_district_asc -> ComparatorType.DISTRICT_ASC
                R.id.radioButton_sort_address_option_district_desc -> ComparatorType.DISTRICT_DESC
                R.id.radioButton_sort_address_option_color -> ComparatorType.COLOR
                R.id.radioButton_sort_reading_group_asc -> ComparatorType.READING_GROUP_ASC
                R.id.radioButton_sort_reading_group_desc -> ComparatorType.READING_GROUP_DESC
                else -> ComparatorType.DATE_DESC
            }

            // Stored first, so the choice is kept and onSelected still runs even when the adapter
            // is null and the assignment below does nothing.
            SharedPrefsSettings.storeSelectedSort(selected, activityContext)

            OrderService.getInstance().orderAdapter?.comparatorType = selected

            if (onSelected != null) {
                onSelected.invoke(selected)
            }
        }

        alertDialog = alertDialogBuilder.create()
    }

    fun show() {
        alertDialog.show()
    }
}
