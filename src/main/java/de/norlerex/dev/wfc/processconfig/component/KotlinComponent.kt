/*
 * Base for components that expose their view holder's root view and assign the mutable databinding
 * themselves, for example in refreshData.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.view.View
import de.norlerex.dev.wfc.gui.components.util.IComponentView

sealed class KotlinComponent<T : IComponentView, V>(val viewHolder: T) : IBaseComponent {

    override val view: View
        get() = viewHolder.rootView

    abstract var databinding: V

    override fun hideThisComponent(): Boolean { return super.hideThisComponent() }

    override fun validate(): ValidationResult { return super.validate() }
}
