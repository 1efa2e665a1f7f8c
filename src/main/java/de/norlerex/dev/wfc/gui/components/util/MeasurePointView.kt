/*
 * Inflates the measure point layout without a parent and exposes its inner container with id root,
 * which MeasurePointDatabinding clears and fills.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.view.View

import androidx.appcompat.widget.LinearLayoutCompat

import de.norlerex.R

class MeasurePointView(context: Context): IComponentView {
    override val rootView = View.inflate(context, R.layout.measure_point_component_view, null) as LinearLayoutCompat
    val innerRootView: LinearLayoutCompat = rootView.findViewById<LinearLayoutCompat>(R.id.root)
}
