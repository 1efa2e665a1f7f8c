/*
 * Serializable labelled list of steps; when decoding, a missing steps field becomes an empty list.
 */
package de.norlerex.dev.wfc.processconfig.model

import kotlinx.serialization.Serializable

@Serializable
data class Selection(
    val label: String,
    val steps: List<Step> = emptyList(),
)
