/*
 * Base for serializable process-configuration steps that show a screen, supplying its headline,
 * next-button title and optionally its view.
 */
package de.norlerex.dev.wfc.processconfig.model

import android.view.View
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import kotlinx.serialization.Serializable

@Serializable
sealed class ViewStep: Step() {
    abstract fun getHeadline(): String
    abstract fun getTitleForNextButton():String

    abstract fun getView(activity: ProcessConfigurationActivityV2): View?
}
