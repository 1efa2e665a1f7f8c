/*
 * Inflates the info-switch layout and exposes its header, HTML body and switch views.
 * InfoSwitchDatabinding writes the header and body text.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.view.View
import android.widget.TextView

import com.google.android.material.switchmaterial.SwitchMaterial

import de.norlerex.R

class InfoSwitchViewHolder(context: Context): IComponentView {
    /**
     * The layout is inflated with no parent, so the view is attached only when some caller adds
     * rootView to a container.
     */
    override val rootView: View = View.inflate(context, R.layout.info_switch_component, null)
    val tvHeader  = rootView.findViewById<TextView>(R.id.tvHeadline)
    val tvHtmlBody   = rootView.findViewById<TextView>(R.id.tvHtmlBody)
    val switchChooser = rootView.findViewById<SwitchMaterial>(R.id.switchChooser)


}
