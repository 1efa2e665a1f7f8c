/*
 * Inflates the launch component layout once at construction and exposes it as rootView without a
 * parent.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.content.Context
import android.view.View

import de.norlerex.R
import de.norlerex.dev.wfc.gui.components.util.IComponentView

class WhcLaunchComponentView(
    public val context: Context
) : IComponentView {
    public override val rootView: View = View.inflate(context, R.layout.whc_launch_component, null)
}
