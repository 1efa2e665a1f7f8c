/*
 * Wraps an ordered list of conversion branches as one serializable Setting value.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

@Serializable
data class ObisConversionTable(
    val elements: List<ObisConversionBranch>
) : Setting
