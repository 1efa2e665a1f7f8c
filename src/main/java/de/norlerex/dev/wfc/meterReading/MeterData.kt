/*
 * Holds the parsed header fields and a mutable list of readout entries.
 */
package de.norlerex.dev.wfc.meterReading

data class MeterData(
    val manufacturer: String,
    val baud: Int,
    val additionalMeterInfo: String,
    val data: MutableList<Data> = mutableListOf<Data>(),
)
