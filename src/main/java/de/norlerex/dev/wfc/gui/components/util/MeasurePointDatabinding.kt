/*
 * Builds the measure point form for the stack order's functional location inside a
 * MeasurePointView and keeps the editable inputs as fields so values can be read back. All work
 * happens in init. The container is cleared, then either a headline for the missing point is
 * added, or an expandable section with read-only lines, a date picker and four prefilled edit
 * lines. Without a measure point every input field stays null.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.widget.EditText

import de.norlerex.dev.wfc.model.maintenance.FunctionalLocation
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

class MeasurePointDatabinding(
    measurePointView: MeasurePointView,
    data: DatabindingMap,
    stack: PcObjStack
) {

    /**
     * Read once at construction; later changes to the order are not picked up.
     */
    val functionalLocation: FunctionalLocation? = stack.order.functionalLocation
    var dateTimePickerResult: DateTimePickerResult? = null
    var measurPointValue: EditText? = null
    var measurePointTextValue: EditText? = null
    var measurePointUnit: EditText? = null
    var measurePointExternalNo: EditText? = null

    init {
        // Clearing first makes a repeated binding on the same view replace the form instead of
        // appending to it.
        measurePointView.innerRootView.removeAllViews()

        // The form depends on the measure point being present.
        if(functionalLocation?.measurePoint == null) {

            measurePointView.innerRootView.addHeadline("Kein Messpunkt vorhanden")

        } else {

            val rootLayout = measurePointView.innerRootView.addExpendableLinearLayout(
                "Messpunkt erfassen"
            )

            rootLayout.addSingleLine(
                "Technischer Platz",
                functionalLocation?.no ?: "-"
            )

            // The measure point is present in this branch.
            functionalLocation?.measurePoint?.let {

                rootLayout.addDoubleLine(
                    "Messpunkt",
                    it.description ?: "-"
                )

                rootLayout.addDoubleLine(
                    "Messpunkt Nr.",
                    it.no ?: "-"
                )

                // The picker starts at the stored date; the returned result is kept so the chosen
                // date can be read later.
                dateTimePickerResult = rootLayout.addDateTimePicker(
                    "Messdatum",
                    it.date
                )

                // Each edit line is prefilled with the current value and returned, so edits can be
                // read through these fields.
                measurPointValue = rootLayout.addEditTextLine(
                    "Messwert",
                    it.value
                )

                measurePointTextValue = rootLayout.addEditTextLine(
                    "Messwert textlich",
                    it.textValue
                )

                measurePointUnit = rootLayout.addEditTextLine(
                    "Einheitencode",
                    it.unit
                )

                measurePointExternalNo = rootLayout.addEditTextLine(
                    "Externe Nr.",
                    it.externalNo
                )

            }

        }

    }

}
