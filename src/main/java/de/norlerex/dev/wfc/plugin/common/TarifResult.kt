/*
 * Meter number paired with the raw lines received for it.
 */
package de.norlerex.dev.wfc.plugin.common

data class TarifResult(
    val meterNumber: String, val receivedLines: List<String>
)
