package de.norlerex.dev.wfc.plugin.funk.multifunk

/**
 * A meter of a stored order that received telegrams are matched against.
 *
 * @property orderNo Number of the order holding the meter.
 * @property finished True for a done order, false for an open one.
 * @property meterNo Username or meter number used for the radio search.
 * @property password Meter password (AES key), empty if none is stored.
 */
data class ExistingOrder(
    val orderNo: String,
    val finished: Boolean,
    val meterNo: String,
    val password: String
)
