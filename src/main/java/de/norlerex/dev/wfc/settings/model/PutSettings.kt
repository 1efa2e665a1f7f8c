/*
 * Serializable settings payload; name, preventUserLeave and relatedUsers may be absent when
 * decoding and then take their defaults.
 */
package de.norlerex.dev.wfc.settings.model

import de.norlerex.dev.wfc.enums.ServerUrl
import kotlinx.serialization.Serializable

@Serializable
data class PutSettings(
    val username: String,
    @Serializable(with = ServerUrlSerializer::class)
    val system: ServerUrl,
    val createNewCopy: Boolean,
    val settingsJson: String,
    val name: String? = null,
    val preventUserLeave: Boolean = false,
    val relatedUsers: List<String>? = null
)
