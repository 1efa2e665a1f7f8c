/*
 * Builds one editable section per object parameter of the stack order's functional location inside
 * an ObjectParameterView. Init clears the container and adds a title headline. It then adds either
 * a headline saying none exist or, for each parameter in list order, an expandable section with
 * read-only lines and a prefilled value field. Each parameter is paired with its value field in
 * objectParametersList, which stays empty when the location is null or has no parameters.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.widget.EditText

import de.norlerex.dev.wfc.model.maintenance.FunctionalLocation
import de.norlerex.dev.wfc.model.maintenance.ObjectParameter
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

import kotlin.Pair

class ObjectParameterDatabinding(
    objectParameterView: ObjectParameterView,
    data: DatabindingMap,
    stack: PcObjStack
) {

    val functionalLocation: FunctionalLocation? = stack.order.functionalLocation
    val objectParametersList: MutableList<Pair<ObjectParameter, EditText>> = ArrayList()

    init {
        objectParameterView.innerRootView.removeAllViews()
        // Added before the branch, so the title appears in both cases.
        objectParameterView.innerRootView.addHeadline("Sachmerkmale erfassen", headlineTextSize = 20f)

        // A null location also lands here, since the safe call yields null.
        if(functionalLocation?.objectParameters.isNullOrEmpty()) {

            objectParameterView.innerRootView.addHeadline("Keine Sachmerkmale vorhanden")

        } else {

            functionalLocation?.objectParameters
                ?.forEach { objectParameter ->

                    val innerRootLayout = objectParameterView.innerRootView.addExpendableLinearLayout(
                        objectParameter.description ?: "-"
                    )

                    // Uses the location's objectClassNo, so every section repeats the same value.
                    innerRootLayout.addDoubleLine(
                        "Nummer",
                        functionalLocation.objectClassNo
                    )

                    innerRootLayout.addDoubleLine(
                        "Objektart",
                        objectParameter.type ?: "-"
                    )

                    innerRootLayout.addDoubleLine(
                        "Objektnr.",
                        objectParameter.no ?: "-"
                    )

                    innerRootLayout.addDoubleLine(
                        "Beschreibung",
                        objectParameter.description ?: "-"
                    )

                    innerRootLayout.addDoubleLine(
                        "Einheit",
                        objectParameter.unit ?: "-"
                    )

                    val valueEditText = innerRootLayout.addEditTextLine(
                        "Wert",
                        objectParameter.value
                    )

                    // One pair per parameter in list order; with three parameters the list holds
                    // three entries.
                    objectParametersList.add(Pair(objectParameter, valueEditText))

                }

        }

    }

}
