/*
 * Pairs a uuid string with a nested PutSettings payload for serialization.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

@Serializable
data class PostChangedSettings(
    val uuid: String,
    val settingsData: PutSettings
)
