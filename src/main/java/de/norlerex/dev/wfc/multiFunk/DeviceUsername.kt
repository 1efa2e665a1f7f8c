package de.norlerex.dev.wfc.multiFunk

import de.norlerex.dev.wfc.model.Device

/** Same as [Device.getUsernameOrMeterNumber], with the device as argument. */
fun getUsernameOrMeterNumber(device: Device): String = device.getUsernameOrMeterNumber()
