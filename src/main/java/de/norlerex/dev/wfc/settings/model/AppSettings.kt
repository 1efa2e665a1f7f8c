/*
 * Serializable container holding the app's list of settings.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val settings: List<Setting>
)
