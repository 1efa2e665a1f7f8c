package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

/**
 * One option of a dropdown or radio button setting: the stored value and its label.
 */
@Serializable
data class Entries(
    val value: String,
    val label: String
)
