package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import de.norlerex.R
import de.norlerex.dev.wfc.managers.SharedPrefsSettings
import de.norlerex.dev.wfc.model.grouping.GroupingMethod
import de.norlerex.dev.wfc.services.OrderService

/**
 * [GroupingSelectionDialog] stellt eine Auswahlbox zur Verfügung, in der sich der Nutzer ein Gruppierungsmodell auswählen kann. Dies ermöglicht eine Spezifikation der Auftrags-
 * gruppierung. Initial wird die aktuelle Gruppierungsmethode des Grouping-Adapters für die Auswahl verwendet. Nach Bestätigung mit 'Anwenden' wird die ausgewählte
 * Gruppierungsmethode im Grouping-Adapter gesetzt, in die [SharedPrefsSettings] persistiert und der Dialog geschlossen.
 */
class GroupingSelectionDialog(
    activity: Activity,
    onSelected : ((GroupingMethod) -> Unit)?
) {
    private val dialog : Dialog

    init {
        // The inflated layout root is itself the RadioGroup, and its checked button id decides the
        // grouping when the user taps Apply.
        val groupingSelectionView = View.inflate(activity, R.layout.dialog_grouping_selection, null) as RadioGroup

        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.textview_grouping)
            .setView(groupingSelectionView)
            .setPositiveButton(R.string.apply) { dialog, _ ->
                val selectedGrouping = when(groupingSelectionView.checkedRadioButtonId) {
                    // Any id not listed here, including -1 when nothing is checked, falls back to
                    // CITY_STREET_NR. This is the same fallback used when the group is
                    // preselected.
                    R.id.radioButton_grouping_city_street -> GroupingMethod.STREET_NR
                    R.id.radioButton_grouping_city_street_number -> GroupingMethod.CITY_STREET_NR
                    R.id.radioButton_grouping_region -> GroupingMethod.REGION

                    else -> GroupingMethod.CITY_STREET_NR
                }

                // The adapter is updated before the choice is stored and before the callback runs,
                // so onSelected already sees the new method.
                OrderService.getInstance().groupingAdapter.setGroupingMethod(selectedGrouping)
                SharedPrefsSettings.storeSelectedGroup(selectedGrouping, activity)
                onSelected?.invoke(selectedGrouping)
                dialog.dismiss()
            }

        // Preselection happens before create(), so the dialog opens with the adapter's current
        // method already checked.
        prepareRadioGroup(groupingSelectionView)

        dialog = builder.create()
    }

    fun show() {
        dialog.show()
    }

    private fun prepareRadioGroup(groupingSelectionView: RadioGroup) {
        val groupingRadioGroup = groupingSelectionView.findViewById<RadioGroup>(R.id.radioGroup_grouping_selection)

        // Any method not listed here preselects the city/street/number button.
        groupingRadioGroup.check(
            when (OrderService.getInstance().groupingAdapter.getMethod()) {
                GroupingMethod.CITY_STREET_NR -> R.id.radioButton_grouping_city_street_number
                GroupingMethod.STREET_NR -> R.id.radioButton_grouping_city_street
                GroupingMethod.REGION -> R.id.radioButton_grouping_region
                else -> R.id.radioButton_grouping_city_street_number
            }
        )
    }
}
