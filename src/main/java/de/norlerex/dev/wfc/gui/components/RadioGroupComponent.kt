/*
 * Renders a single-choice field for the process configuration screen and moves its value between
 * the buttons and the object stack. refreshData runs once when the component is built and again on
 * demand. It reads the label and the choices, rebuilds one button per choice, then preselects a
 * button from the bound data. buttonIds links each generated view id back to the choice's index in
 * elements. retrieveData writes the checked choice back to the stack, converted to the target's
 * type. validate only checks that a button is checked when the binding requires it.
 */
package de.norlerex.dev.wfc.gui.components

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

/**
 * Single choice shown as radio buttons (component type "radiogroup").
 *
 * Databinding:
 * label - text above the buttons
 * elements - the choices, either a databinding to a list or a text "a|b|c"
 * data - where the choice is stored (and read from to preselect); without it the component is
 *        read only
 * enabled - false disables the buttons (default true)
 * validation - "true" or "1" makes a choice required
 */
class RadioGroupComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databinding: DatabindingMap,
) : IBaseComponent {

    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_ELEMENTS = "elements"
    private val DATABINDING_KEY_DATA = "data"
    private val DATABINDING_KEY_ENABLED = "enabled"
    private val DATABINDING_KEY_VALIDATION = "validation"

    private val rootView: View = View.inflate(activityV2, R.layout.component_radiogroup, null)
    private val tvLabel: TextView = rootView.findViewById(R.id.tv_label)
    private val radioGroup: RadioGroup = rootView.findViewById(R.id.radio_group)

    /** The choices in button order. */
    private var elements: List<Any> = emptyList()
    /** Button id to the index of its choice. */
    private val buttonIds: MutableMap<Int, Int> = mutableMapOf()

    override val view: View
        get() = rootView

    init {
        // init must stay below the property declarations: Kotlin runs initialisers in order, and
        // refreshData needs the views and buttonIds to exist already.
        refreshData()
    }

    override fun refreshData() {
        // A missing label shows as empty text rather than failing.
        tvLabel.text = databinding.get(DATABINDING_KEY_LABEL) ?: ""

        // A list bound through the stack is used as it is; anything else is read as "a|b|c".
        val boundElements: Any? = try {
            stack.getForJava<Any>(databinding, DATABINDING_KEY_ELEMENTS, false)
        } catch (e: Exception) {
            Bugfender.e(TAG, "RadioGroupComponent#refreshData - elements, ex=$e")
            // A failed lookup is logged and treated like no binding, which leaves the group
            // without buttons.
            null
        }
        // Nulls in a bound list are dropped, so the indexes refer to the filtered list; the text
        // "a||b" gives three choices, including an empty middle one.
        elements = when (boundElements) {
            is List<*> -> boundElements.filterNotNull()
            null -> emptyList()
            else -> boundElements.toString().split("|")
        }

        val enabled = databinding.getAsBoolean(DATABINDING_KEY_ENABLED, true)
        // The old buttons and their id mapping are dropped together, so selectedIndex never maps
        // an id from an earlier refresh.
        radioGroup.removeAllViews()
        buttonIds.clear()
        elements.forEachIndexed { index, element ->
            val button = RadioButton(activityV2)
            // generateViewId gives each new button its own id, and RadioGroup needs distinct ids
            // to tell which button is checked.
            button.id = View.generateViewId()
            buttonIds[button.id] = index
            button.text = element.toString()
            button.isEnabled = enabled
            radioGroup.addView(button)
        }

        // Runs after the buttons exist, since check needs their ids.
        preselect()
    }

    /** Checks the button whose choice equals the bound data (for "3:Foo" also data 3). */
    private fun preselect() {
        if (databinding.get(DATABINDING_KEY_DATA) == null) return
        val data: Any = try {
            stack.getForJava<Any>(databinding, DATABINDING_KEY_DATA, true)
        } catch (e: Exception) {
            Bugfender.e(TAG, "RadioGroupComponent#preselect, ex=$e")
            null
        } ?: return

        val index = elements.indexOfFirst {
            // Matches by equality, by string form, or by the part before ':', so a stored Int 3
            // finds "3:Foo"; the first matching choice wins.
            it == data || it.toString() == data.toString() || it.toString().substringBefore(":") == data.toString()
        }
        // Maps the index back to its button id; when no choice matches, no button is checked.
        if (index >= 0) buttonIds.entries.firstOrNull { it.value == index }?.let { radioGroup.check(it.key) }
    }

    override fun retrieveData(): Boolean {
        try {
            // Without a data binding the component is read only.
            if (databinding.get(DATABINDING_KEY_DATA) == null) return true

            // getOrNull guards against an index outside elements; null means that no button is
            // checked.
            val selected: Any? = selectedIndex()?.let { elements.getOrNull(it) }
            if (selected == null) {
                // An empty selection writes null into the binding instead of keeping the old
                // value.
                stack.setWithDatabindingMap(databinding, DATABINDING_KEY_DATA, null)
                return true
            }

            // As in DropdownComponent: an Int target gets the key before ":" of "3:Foo".
            val dataType = stack.getDataTypeOnly(databinding, DATABINDING_KEY_DATA)
            // Both the boxed Integer and the primitive int count as Int; "3:Foo" saves 3, while a
            // key that is not a number, as in "x:Foo", is saved as the text "x".
            val dataToSave: Any = if (dataType == Int::class.javaObjectType || dataType == Int::class.javaPrimitiveType) {
                val key = selected.toString().substringBefore(":").trim()
                key.toIntOrNull() ?: key
            } else if (dataType == String::class.java) {
                // A String target gets the whole choice text, so "3:Foo" is saved as "3:Foo".
                selected.toString()
            } else {
                // Any other target gets the element itself, for example an object from a bound
                // list.
                selected
            }
            stack.setWithDatabindingMap(databinding, DATABINDING_KEY_DATA, dataToSave)
            return true
        } catch (t: Throwable) {
            Bugfender.e(TAG, "RadioGroupComponent#retrieveData, ex=$t")
            // Any Throwable, an Error included, is logged and reported as false instead of being
            // thrown on.
            return false
        }
    }

    /** Index of the checked choice, or null when none is checked. */
    private fun selectedIndex(): Int? = buttonIds[radioGroup.checkedRadioButtonId]

    override fun validate(): ValidationResult {
        // An earlier error is cleared first, so a field that is now valid, or not validated, no
        // longer shows it.
        tvLabel.error = null
        if (!databinding.getAsBoolean(DATABINDING_KEY_VALIDATION)) return ValidationResult.Success

        return if (selectedIndex() != null) {
            ValidationResult.Success
        } else {
            tvLabel.error = "Eingabe erforderlich!"
            ValidationResult.Failed()
        }
    }
}
