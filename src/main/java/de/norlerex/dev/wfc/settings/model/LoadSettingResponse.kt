/*
 * Serializable response with an ownership flag, a uuid and settings packed into one string.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

@Serializable
data class LoadSettingResponse(
    val owner: Boolean,
    val uuid: String,
    val settings: String
)
