/*
 * Holds raw tariff and load-profile readings with the meter identity, and converts them into
 * GoerlitzFormat.
 */
package de.norlerex.dev.wfc.plugin.infrared

data class MeterResultLP(
	val rawDataTarif: String,
	val rawDataLP: String,
	val identifierStringRaw: String,
	val meterNo: String
) {
	fun asGoerlitz(): GoerlitzFormat {
		return GoerlitzFormat(identifierStringRaw, meterNo, rawDataTarif, rawDataLP)
	}
}
