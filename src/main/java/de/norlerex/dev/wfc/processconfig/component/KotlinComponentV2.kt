/*
 * Like KotlinComponent, but the databinding is a constructor argument, fixed for the component's
 * lifetime and built before the subclass body runs.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.view.View
import de.norlerex.dev.wfc.gui.components.util.IComponentView

sealed class KotlinComponentV2<T : IComponentView, V>(val viewHolder: T, val databinding: V) :
    IBaseComponent {

    override val view: View
        get() = viewHolder.rootView

    override fun hideThisComponent(): Boolean { return super.hideThisComponent() }

    override fun validate(): ValidationResult { return super.validate() }
}
