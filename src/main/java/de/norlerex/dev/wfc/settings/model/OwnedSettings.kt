/*
 * Serializable record pairing a uuid with a settings string, a leave-prevention flag and related
 * user ids.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

@Serializable
data class OwnedSettings(
    val uuid: String,
    val settings: String,
    val preventUserLeave: Boolean,
    val relatedUsers: List<String>
)
