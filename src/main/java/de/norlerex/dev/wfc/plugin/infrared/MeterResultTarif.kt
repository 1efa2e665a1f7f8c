/*
 * Holds a tariff-only reading; converting it to GoerlitzFormat passes null for the load-profile
 * data.
 */
package de.norlerex.dev.wfc.plugin.infrared

data class MeterResultTarif(
	val rawData: String,
	val identifierStringRaw: String,
	val meterNo: String
) {
	fun asGoerlitz(): GoerlitzFormat {
		return GoerlitzFormat(identifierStringRaw, meterNo, rawData, null)
	}
}
