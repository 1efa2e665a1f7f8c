/*
 * Plain exception type that carries a message, for Bluetooth errors.
 */
package de.norlerex.dev.wfc.plugin.common

class BluetoothException(message: String) : Exception(message)
