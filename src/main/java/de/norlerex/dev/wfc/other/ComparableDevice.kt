package de.norlerex.dev.wfc.other

import java.util.Date

/**
 * With no arguments, date is the creation time and deviceNo is empty.
 */
data class ComparableDevice(
    var date: Date = Date(),
    var deviceNo: DeviceNumber = DeviceNumber("")
)
