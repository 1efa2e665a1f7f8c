/*
 * Extension shortcuts that wrap a view in ClickableView or TextOnlyView.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.view.View
import android.widget.TextView

fun View.clickableOnly() =
    ClickableView(this)


fun <T: TextView> T.toChangeTextOnly() =
    TextOnlyView(this)
