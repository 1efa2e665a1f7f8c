/*
 * Serializable process configuration with identifying text fields and two separate step lists,
 * positive and negative, both required when decoding.
 */
package de.norlerex.dev.wfc.processconfig.model

import kotlinx.serialization.Serializable

@Serializable
data class RootPc(
    val description: String,
    val customerId: String,
    val branch: String,
    val orderType: String,
    val version: String,
    val positive: List<Step>,
    val negative: List<Step>,
)
