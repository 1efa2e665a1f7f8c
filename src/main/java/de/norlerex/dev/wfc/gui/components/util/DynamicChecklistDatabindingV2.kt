/*
 * Connects a DynamicChecklist taken from the process-config stack to a DynamicChecklistViewV2.
 * During construction it finds the checklist, asks the view to create and add one line per
 * element, and records element-to-line pairs. It then wires the two "all" checkboxes to copy their
 * state onto the matching checkbox of each recorded line. It throws ProcessConfigException when no
 * checklist is on the stack.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.view.View

import androidx.appcompat.widget.AppCompatCheckBox

import de.norlerex.R
import de.norlerex.dev.wfc.model.maintenance.DynamicChecklist
import de.norlerex.dev.wfc.model.maintenance.Element
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

class DynamicChecklistDatabindingV2 @Throws(ProcessConfigException::class) constructor(
    data: DatabindingMap,
    stack: PcObjStack,
    private val view: DynamicChecklistViewV2
) {

    private val checklistPositions: DynamicChecklist

    /**
     * Insertion order follows the checklist's elements, so the listeners walk the lines in the
     * order they were created.
     */
    val elementsViewMap: LinkedHashMap<Element, View> = LinkedHashMap()

    init {
        // The topmost DynamicChecklist on the stack is used
        val foundClass = stack.stack.reversed().firstOrNull {
            // The match is by simple class name only. A same-named class from another package
            // would be found here, fail the as? cast and lead to the exception.
            it::class.java.simpleName == "DynamicChecklist"
        }
        checklistPositions = foundClass as? DynamicChecklist
            ?: throw ProcessConfigException("Class (DynamicChecklist) nicht auf Stack gefunden! Stack: $stack")

        checklistPositions.elements.forEach {
            val element = it
            elementsViewMap[element] = view.createNewChecklistLineAndAdd(element)
        }

        // isChecked is read after the click has toggled it, and that new state is pushed to every
        // line. Later changes to single lines do not update this box.
        view.cbCheckAll.setOnClickListener {
            val checkBoxValue = view.cbCheckAll.isChecked
            elementsViewMap.toList().forEach {
                it.second.findViewById<AppCompatCheckBox>(R.id.accbCheckedCheckBox).isChecked = checkBoxValue
            }
        }
        view.cbFaultAll.setOnClickListener {
            val checkBoxValue = view.cbFaultAll.isChecked
            elementsViewMap.toList().forEach {
                // Only elements whose typeIsBefund() is true get their fault box set; the other
                // lines keep their state.
                if (it.first.typeIsBefund()) {
                    it.second.findViewById<AppCompatCheckBox>(R.id.accbFaultCheckbox).isChecked = checkBoxValue
                }
            }
        }
    }
}
