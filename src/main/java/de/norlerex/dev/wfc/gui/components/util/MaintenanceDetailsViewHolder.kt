/*
 * Wraps the maintenance overview layout: it holds the root view, typed references to its headline
 * rows, content containers and images, and two arrow drawables. The constructor inflates a root
 * view, but the lateinit references are assigned only in createViews, which inflates a fresh tree,
 * replaces rootView and then looks up every child in it. createViews must run before any lateinit
 * field is read, or Kotlin throws UninitializedPropertyAccessException. Each later call rebinds
 * all fields to a new tree.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat

import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.inflate

class MaintenanceDetailsViewHolder(private val context: Context) : IComponentView {

    /**
     * Loaded once per holder and not part of the inflated tree, so they survive createViews calls;
     * nullable as AppCompatResources.getDrawable declares.
     */
    val arrowDown: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_outline_arrow_drop_down_24_clean)
    val arrowUp: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_baseline_arrow_drop_up_24_clean)

    /**
     * createViews replaces this initial tree, so the child references below never point into it.
     */
    override var rootView: View = inflate(context, R.layout.maintenance_overview_root_component)

    /**
     * Unassigned until createViews binds them from the current rootView.
     */
    lateinit var ivHints: AppCompatImageView
    lateinit var clData: LinearLayoutCompat
    lateinit var headlineResource: LinearLayoutCompat
    lateinit var clResource: LinearLayoutCompat
    lateinit var headlineFunctionalLocation: LinearLayoutCompat
    lateinit var clFunctionalLocation: LinearLayoutCompat
    lateinit var headlineItems: LinearLayoutCompat
    lateinit var clItems: LinearLayoutCompat
    lateinit var headlineComments: LinearLayoutCompat
    lateinit var clComments: LinearLayoutCompat
    lateinit var headlineHints: LinearLayoutCompat
    lateinit var clHints: LinearLayoutCompat

    lateinit var ivResource: AppCompatImageView
    lateinit var ivFunctionalLocation: AppCompatImageView
    lateinit var ivItems: AppCompatImageView
    lateinit var ivComments: AppCompatImageView

    // Re-inflates the layout and binds all child views
    fun createViews() {
        // Inflating first makes every lookup below search the new tree; code that already attached
        // the old rootView keeps that old tree.
        rootView = inflate(context, R.layout.maintenance_overview_root_component)
        ivHints = rootView.findViewById(R.id.ivHints)
        clData = rootView.findViewById(R.id.clData)
        headlineResource = rootView.findViewById(R.id.headlineResource)
        clResource = rootView.findViewById(R.id.clResource)
        headlineFunctionalLocation = rootView.findViewById(R.id.headlineFunctionalLocation)
        clFunctionalLocation = rootView.findViewById(R.id.clFunctionalLocation)
        headlineItems = rootView.findViewById(R.id.headlineItems)
        clItems = rootView.findViewById(R.id.clItems)
        headlineComments = rootView.findViewById(R.id.headlineComments)
        clComments = rootView.findViewById(R.id.clComments)
        headlineHints = rootView.findViewById(R.id.headlineHints)
        clHints = rootView.findViewById(R.id.clHints)

        ivResource = rootView.findViewById(R.id.ivResource)
        ivFunctionalLocation = rootView.findViewById(R.id.ivFunctionalLocation)
        ivItems = rootView.findViewById(R.id.ivItems)
        ivComments = rootView.findViewById(R.id.ivComments)
    }

}
