/*
 * Keeps one RFCOMM connection to a printer, with a state that moves from NONE to CONNECTING to
 * CONNECTED. init closes any earlier connection and connects on a new thread, so it returns while
 * the state is still CONNECTING. Socket, stream and CONNECTED are then set together under the
 * object's lock, the same lock that guards write and disconnect. Callers wait for onConnected
 * before calling write, because bytes written earlier are dropped.
 */
package de.norlerex.dev.wfc.services.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.TAG
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Serial (SPP) Bluetooth connection to a printer. init connects in the background and calls
 * onConnected once the socket is open; write sends raw bytes, disconnect closes the socket.
 */
class BluetoothServiceV2 {

    enum class State { NONE, CONNECTING, CONNECTED }

    /**
     * Volatile because the connecting thread also sets it outside the lock, and other threads read
     * it.
     */
    @Volatile
    var state: State = State.NONE
        private set

    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null

    /**
     * Connects to device over the Serial Port Profile. A previous connection is closed first.
     * onConnected runs on the connecting thread, only if the connection succeeds; a failure is
     * logged and leaves the state NONE.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun init(device: BluetoothDevice, adapter: BluetoothAdapter, onConnected: () -> Unit) {
        disconnect()
        state = State.CONNECTING

        thread(name = "BluetoothServiceV2-connect") {
            try {
                // Discovery slows the connection down.
                try {
                    // Throws SecurityException when the app lacks the needed Bluetooth permission;
                    // the connection is then tried anyway.
                    adapter.cancelDiscovery()
                } catch (e: SecurityException) {
                    Bugfender.d(TAG, "cancelDiscovery nicht erlaubt: ${e.message}")
                }

                val newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // A failed attempt closes the unused socket and throws, so the catch below resets
                // the state to NONE.
                if (!btServiceTryToConnect(newSocket)) {
                    closeQuietly(newSocket)
                    throw IOException("Verbindung zum Drucker ${device.address} fehlgeschlagen.")
                }

                // Inside the thread lambda this is still the service, so this block shares the
                // monitor of the Synchronized methods.
                synchronized(this) {
                    socket = newSocket
                    outputStream = newSocket.outputStream
                    state = State.CONNECTED
                }
                Bugfender.d(TAG, "Drucker ${device.address} verbunden.")
                onConnected()
            } catch (e: Exception) {
                state = State.NONE
                Bugfender.e(TAG, "BluetoothServiceV2#init - ${e.message}")
            }
        }
    }

    /**
     * Sends data to the printer; without a connection nothing is sent.
     */
    @Synchronized
    fun write(data: ByteArray) {
        // Null after disconnect or after a failed write; the data is then only logged as dropped.
        val out = outputStream
        if (state != State.CONNECTED || out == null) {
            Bugfender.w(TAG, "BluetoothServiceV2#write - keine Verbindung, ${data.size} Bytes verworfen.")
            return
        }
        try {
            out.write(data)
            out.flush()
        } catch (e: IOException) {
            Bugfender.e(TAG, "BluetoothServiceV2#write - ${e.message}")
            // A failed write closes the connection, and later writes are dropped until init
            // connects again.
            disconnect()
        }
    }

    @Synchronized
    fun disconnect() {
        socket?.let { closeQuietly(it) }
        socket = null
        outputStream = null
        state = State.NONE
    }

    /**
     * Errors on closing are only logged, so disconnect always goes on to reset the fields.
     */
    private fun closeQuietly(socket: BluetoothSocket) {
        try {
            socket.close()
        } catch (e: IOException) {
            Bugfender.d(TAG, "BluetoothServiceV2 - close: ${e.message}")
        }
    }

    companion object {
        /**
         * Standard UUID of the Bluetooth Serial Port Profile.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
