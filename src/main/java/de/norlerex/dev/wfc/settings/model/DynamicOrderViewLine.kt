/*
 * Serializable row pairing an id with two flags, overview and details.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

@Serializable
data class DynamicOrderViewLine(val id: Int, val overview: Boolean, val details: Boolean)
