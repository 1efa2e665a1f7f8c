/*
 * Inflates the object parameter layout without a parent, as a LinearLayoutCompat, and exposes its
 * inner child with id root for callers to fill.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.view.View

import androidx.appcompat.widget.LinearLayoutCompat

import de.norlerex.R

class ObjectParameterView(context: Context) : IComponentView {

    override val rootView = View.inflate(context, R.layout.object_parameter_component_view, null)
        as LinearLayoutCompat

    val innerRootView = rootView.findViewById<LinearLayoutCompat>(R.id.root)

}
