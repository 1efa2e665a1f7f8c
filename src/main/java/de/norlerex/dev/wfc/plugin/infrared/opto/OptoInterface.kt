package de.norlerex.dev.wfc.plugin.infrared.opto

import de.norlerex.dev.wfc.plugin.infrared.Baudrate

/**
 * Defines the operations every opto head driver provides, each driver bound to one connection type
 * T, exposed as connection.
 */
abstract class OptoInterface<T : de.norlerex.dev.wfc.plugin.infrared.IOptoConnection>(val connection: T) {
    abstract fun set7E1()
    abstract fun set8N1()

    abstract fun sendPowerHigh()
    abstract fun setBaudrate(baudrate: Baudrate)
}
