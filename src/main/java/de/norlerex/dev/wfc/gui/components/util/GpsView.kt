/*
 * Inflates the GPS component layout and exposes its headline, button, error and location-info
 * views as public fields for other code to fill and wire.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.widget.Button
import android.widget.TextView

import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.inflate

class GpsView (context: Context): IComponentView {
    override val rootView = inflate(context, R.layout.gps_component)

    val tvHeadline = rootView.findViewById<TextView>(R.id.tvHeadline)
    val btn        = rootView.findViewById<Button>(R.id.btn)
    val tvError    = rootView.findViewById<TextView>(R.id.tvError)
    val tvLocationInfo = rootView.findViewById<TextView>(R.id.tvLocationInfo)
}
