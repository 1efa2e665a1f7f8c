/*
 * Finds a bonded Bluetooth device whose name matches a known optical head, opens a client RFCOMM
 * socket to it and hands back the matching OptoInterface driver. connect() runs that search and
 * caches the driver, which the opto getter then returns. The shared BluetoothData holds the chosen
 * device, the socket and its streams. findBTAndConnect fills it, write and inputStream use it, and
 * close releases it. The opto getter and the streams are only usable after connect() has
 * succeeded.
 */
package de.norlerex.dev.wfc.plugin.infrared.opto

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent

import com.bugfender.sdk.Bugfender

import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.common.BluetoothData
import de.norlerex.dev.wfc.plugin.common.BluetoothException
import de.norlerex.dev.wfc.plugin.infrared.IOptoConnection

import java.io.InputStream
import java.util.UUID

class BluetoothOptoConnection(private val activity: Activity) : IOptoConnection {


    // Bluetooth
    private val bluetoothData: BluetoothData = BluetoothData()
    /**
     * Stays null until connect() returns. It is never reset by close().
     */
    private var optoInterface: OptoInterface<BluetoothOptoConnection>? = null

    /**
     * Stores the found driver before returning it, so the opto getter works from then on. Calling
     * opto before this throws IllegalArgumentException.
     */
    override fun connect(): OptoInterface<BluetoothOptoConnection> =
        this@BluetoothOptoConnection.findBTAndConnect().also { this@BluetoothOptoConnection.optoInterface = it }


    /**
     * Reads the device that findBTAndConnect assigned, so it depends on a device having been
     * chosen first.
     */
    override val optoName: String get() =
        this@BluetoothOptoConnection.bluetoothData.bluetoothDevice.name

    override val opto: OptoInterface<BluetoothOptoConnection> get() =
        this@BluetoothOptoConnection.optoInterface ?: throw IllegalArgumentException("Opto wurde noch nicht initialisiert!")

    /**
     * sends data to the paired device and prints a log
     *
     * @param bytes the byte array that gets send to the device
     */
    override fun write(bytes: ByteArray) = String(bytes, Charsets.UTF_8).let { msg ->  println("---> sendData: $msg")
        // Logs the bytes as UTF-8 text to standard output, then writes the raw bytes unchanged to
        // the socket output stream that openBt2 stored.
        this@BluetoothOptoConnection.bluetoothData.outputStream.write(bytes) }

    /**
     * The socket input stream is only assigned inside openBt2 after a successful connect.
     */
    override val inputStream: InputStream get() = this@BluetoothOptoConnection.bluetoothData.inputStream

    /**
     * closes the bluetoothConnection properly
     */
    override fun close() {
        // Any Throwable from closing is logged and swallowed, so close() itself does not throw.
        try {
            this@BluetoothOptoConnection.bluetoothData.close()
        } catch (ex: Throwable) {
            Bugfender.e(getTAG(), "closeBT" + "\nException: ${ex.message}")
        }
    }

    /**
     * Looking for paired bluetooth devices,
     * checks the name of each device and connects with the matching optohead interface
     */
    fun findBTAndConnect(): OptoInterface<BluetoothOptoConnection> {

        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: throw BluetoothException("Kein Bluetoothadapter verfügbar.")
            // Device doesn't support Bluetooth

        if (!bluetoothAdapter.isEnabled) {
            // Only launches the system enable dialog with request code 0. The method goes on to
            // read the bonded devices right after launching it.
            val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            this@BluetoothOptoConnection.activity.startActivityForResult(enableBluetooth, 0)
        }
        // Only devices already bonded in the system settings are considered. No discovery is done.
        val pairedDevices: Set<BluetoothDevice> = bluetoothAdapter.bondedDevices
        if (pairedDevices.isEmpty()) {
            throw BluetoothException("Kein Bluetoothgerät gekoppelt. Verbinden Sie in den Einstellungen den IR-Adapter mit dem Smartphone.")
        } else {
            // Devices are tried in set order. The first one that both matches a driver and opens a
            // socket is returned. A matched device whose socket fails is skipped and the next one
            // is tried.
            for (device in pairedDevices) {
                val deviceName: String = device.name
                // The when branches are tested top to bottom and the first true one wins. For
                // example, "K01-Blue 3000" reaches the second branch before the plain K01-Blue
                // check.
                val oi: OptoInterface<BluetoothOptoConnection>? = when {
                    (deviceName.contains("", true))
                            || this@BluetoothOptoConnection.isNewAdapter(deviceName) -> {
                        // The device must be stored before openBt2, because openBt2 builds its
                        // socket from bluetoothData.bluetoothDevice.
                        this@BluetoothOptoConnection.bluetoothData.bluetoothDevice = device
                        EDVogt(this@BluetoothOptoConnection)
                    }

                    (deviceName.contains("K01-Blue 3000")) -> {
                        this@BluetoothOptoConnection.bluetoothData.bluetoothDevice = device
                        K01Blue3000(this@BluetoothOptoConnection)
                    }

                    (deviceName.contains("K01-Blue") && !deviceName.contains("K01-Blue 3000")) -> {
                        this@BluetoothOptoConnection.bluetoothData.bluetoothDevice = device
                        K01Blue(this@BluetoothOptoConnection)
                    }

                    else -> null
                }
                // A null result means no branch matched, so no connection is attempted for this
                // device.
                if (oi != null) {
                    if (this@BluetoothOptoConnection.openBt2()) return oi
                }
            }
            // Reached when no bonded device matched or when every matched device failed to
            // connect.
            throw BluetoothException("Kein Bluetoothgerät gekoppelt. Verbinden Sie unter Einstellungen | BluetoothData den IR-Adapter mit dem Smartphone.")
        }
    }

    /**
     * checks if the paired device is a newer adapter
     *
     * @param deviceName name of the device
     * @return true when it is a new adapter
     */
    private fun isNewAdapter(deviceName: String) = when {
        // Only a name exactly seven characters long can pass. Any other length yields false.
        deviceName.length == 7 && deviceName.contains("", true) -> true
        else -> false
    }

    /**
     * open a bt serial port connection using the paired device address (client socket)
     *
     * @return when socket connection successfully created
     */
    private fun openBt2(): Boolean {
        val uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        return try {
            // connect() blocks until the socket is connected or throws. Both outcomes end in this
            // try.
            this@BluetoothOptoConnection.bluetoothData.bluetoothSocket = this@BluetoothOptoConnection.bluetoothData.bluetoothDevice.createRfcommSocketToServiceRecord(uuid)
            this@BluetoothOptoConnection.bluetoothData.bluetoothSocket.connect()
            // The streams are taken only after connect succeeded, so they belong to the connected
            // socket.
            this@BluetoothOptoConnection.bluetoothData.outputStream = this@BluetoothOptoConnection.bluetoothData.bluetoothSocket.outputStream
            this@BluetoothOptoConnection.bluetoothData.inputStream = this@BluetoothOptoConnection.bluetoothData.bluetoothSocket.inputStream
            true
        } catch (ex: Exception) {
            // Returning false lets the loop in findBTAndConnect move on to the next bonded device.
            Bugfender.e(getTAG(), "openBT: Verbindung konnte nicht hergestellt werden, versuche nächstem Optokopf, falls verfügbar.")
            false
        }
    }

}
