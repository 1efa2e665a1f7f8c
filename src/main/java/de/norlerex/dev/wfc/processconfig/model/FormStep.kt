/*
 * Renders one form page from its components into a reused layout, then validates them and pulls
 * their data before saving the stack's order. setData must run before getView, changeComponents or
 * retrieveData, because those read the lateinit activity and stack. Replacing the components
 * re-renders the page at once. With null conditions the step always applies.
 */
package de.norlerex.dev.wfc.processconfig.model

import android.view.View

import androidx.appcompat.widget.LinearLayoutCompat

import de.norlerex.R
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.manager.DBHelper
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@SerialName("Form")
@Serializable
data class FormStep(val title: String, @Serializable(ConditionsSerializer::class) val conditions: Condition? = null, private val components: MutableList<Component>, var nextButtonTitle: String = "Weiter") : SelectionStep.SelectionChanger() {

    @Transient lateinit var activity: ProcessConfigurationActivityV2
    @Transient lateinit var stack: PcObjStack

    /**
     * Inflated on the first getView and reused; each render empties and refills it.
     */
    @Transient private var rootLayoutComponents: LinearLayoutCompat? = null

    fun setData(activity: ProcessConfigurationActivityV2, stack: PcObjStack) {
        this.stack = stack
        this.activity = activity
    }

    override fun changeComponents(newComponents: MutableList<Component>) {
        this.components.clear()
        this.components.addAll(newComponents)
        this.getView(activity)
    }

    override fun getComponents(): MutableList<Component> = components

    override fun getView(activity: ProcessConfigurationActivityV2): View? {
        rootLayoutComponents = rootLayoutComponents ?: View.inflate(activity, R.layout.components_root_layout, null) as LinearLayoutCompat
        rootLayoutComponents?.let { m ->
            m.removeAllViews()
            components.forEach { component ->
                component.getComponent(activity, stack).takeIf { !it.hideThisComponent() }?.let { m.addView(it.view) }
            }
            // Null when the list is empty or every component is hidden, so callers know there is
            // nothing to show.
            return if (m.childCount > 0) m else null
        }
        return null
    }

    fun clearAllViews() {
        rootLayoutComponents?.removeAllViews()
    }

    override fun getTitleForNextButton(): String = nextButtonTitle.let { it.ifBlank { "Weiter" } }

    override fun getHeadline(): String = this.title

    override fun areAllConditionsTrue(stack: PcObjStack): Boolean  = conditions?.conditionsAreTrue(stack) ?: true

    /**
     * Every component is validated before the first failure is picked. Null components are
     * skipped, and a null result means none failed.
     */
    fun validateComponents(): ValidationResult? = components.mapNotNull {
        it.component?.validate()
    }.firstOrNull { !it.isSuccessful }

     fun retrieveData(): Boolean {
        components.forEach { component ->
            if(component.component?.retrieveData() == false) {
                return false
            }
        }
        DBHelper.updateOrder(stack.order)

        return true
    }
}
