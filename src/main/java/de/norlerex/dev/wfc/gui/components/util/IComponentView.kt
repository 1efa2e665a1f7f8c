/*
 * Common contract for component views: each exposes one root View.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.view.View

interface IComponentView {
    val rootView : View
}
