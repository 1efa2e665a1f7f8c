/*
 * Holds one Bluetooth connection's device, socket and streams, assigned after connecting and
 * released together by close.
 */
package de.norlerex.dev.wfc.plugin.common

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class BluetoothData {
    lateinit var bluetoothDevice: BluetoothDevice
    lateinit var bluetoothSocket: BluetoothSocket
    lateinit var outputStream: OutputStream
    lateinit var inputStream: InputStream
    /**
     * Closes only the parts already assigned, streams before the socket; an IOException from one
     * close skips the ones after it.
     */
    @Throws(IOException::class)
    fun close() {
        if (this::outputStream.isInitialized)
            outputStream.close()
        if (this::inputStream.isInitialized)
            inputStream.close()
        if (this::bluetoothSocket.isInitialized)
            bluetoothSocket.close()
    }
}
