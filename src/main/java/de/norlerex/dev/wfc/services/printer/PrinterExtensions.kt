/*
 * Connects a Bluetooth socket, retrying on any exception; retry counts attempts, so the default 2
 * tries twice and 0 never tries.
 */
package de.norlerex.dev.wfc.services.printer

import android.bluetooth.BluetoothSocket

fun btServiceTryToConnect(socket: BluetoothSocket, retry: Int = 2): Boolean {
    if (retry <= 0) return false

    return try {
        socket.connect()
        true
    } catch (e: Exception) {
        btServiceTryToConnect(socket, retry - 1)
    }
}
