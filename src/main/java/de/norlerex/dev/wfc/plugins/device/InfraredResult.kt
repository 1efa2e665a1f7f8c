/*
 * Holds a meter number, a meter type and a map of codes to numbers.
 */
package de.norlerex.dev.wfc.plugins.device

data class InfraredResult(
    val meterNo: String,
    val meterType: String,
    val codes: Map<String, Double>
)
