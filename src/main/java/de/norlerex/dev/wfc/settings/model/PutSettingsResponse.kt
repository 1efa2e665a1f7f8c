/*
 * Deserialized reply to a settings update; it only carries the uuid string.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

@Serializable
data class PutSettingsResponse(
    val uuid: String
)
