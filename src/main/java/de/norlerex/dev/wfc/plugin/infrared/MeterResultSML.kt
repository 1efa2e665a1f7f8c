/*
 * Holds one SML reading, made of the raw data, the meter number and the data as JSON text.
 */
package de.norlerex.dev.wfc.plugin.infrared

data class MeterResultSML(
	val rawData: String,
	val meterNo: String,
	val dataAsJson: String
)
