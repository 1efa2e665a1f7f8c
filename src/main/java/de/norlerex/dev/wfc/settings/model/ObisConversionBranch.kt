/*
 * Serializable string-to-string OBIS table for one branch, which defaults to empty when the field
 * is absent.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

@Serializable
data class ObisConversionBranch(
    val branchId: Int,
    val obisTable: Map<String, String> = HashMap()
)
