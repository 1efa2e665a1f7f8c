/*
 * Opens an RFCOMM Bluetooth link to a paired radio receiver and exposes its streams. connect tries
 * paired devices in turn, keeps the first socket that connects and wraps it in BluetoothData. It
 * then creates a DiehlFunkBluetoothReceiver bound to this connection. write, getInputStream and
 * flushOutputStream all use bluetoothData, so they need a successful connect first. close turns
 * the receiver off before releasing the streams.
 */
package de.norlerex.dev.wfc.plugin.funk.receiver

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.common.BluetoothData
import de.norlerex.dev.wfc.plugin.common.BluetoothException
import java.io.InputStream
import java.util.UUID

class FunkBluetoothConnection(private val activity: Activity) : IFunkConnection {
  private lateinit var receiver: IFunkReceiver
  private lateinit var bluetoothData: BluetoothData
  /**
   * Service UUID passed to createRfcommSocketToServiceRecord for every device tried.
   */
  private val serialID: UUID =
    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  override val funkReceiver: IFunkReceiver
    get() = receiver

  override fun connect(): IFunkReceiver {
    var bluetoothSocket: BluetoothSocket? = null
    var bluetoothDevice: BluetoothDevice? = null
    var funkSerial: IFunkReceiver? = null
    val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val bluetoothAdapter = bluetoothManager.adapter
    val pairedDevices = bluetoothAdapter.bondedDevices!!
    // Iterates the bonded devices; the !! calls throw if the adapter returns no set or a device
    // has no name.
    for (device in pairedDevices) {
      val deviceName = device.name!!
      if ((deviceName.contains("Blue") && deviceName.contains("Rec")
            && deviceName.contains("868")) || deviceName.contains("")) {
        // A failed connect is logged and the loop moves on to the next device; the first success
        // sets funkSerial and breaks.
        try {
          Bugfender.i(getTAG(), "Funkempfänger \"$deviceName\" gefunden.")
          bluetoothSocket = device.createRfcommSocketToServiceRecord(serialID)
          bluetoothDevice = device
          Bugfender.i(bluetoothSocket!!.getTAG(), "Verbinde mit Funkempfänger \"$deviceName\".")
          bluetoothSocket.connect()
          funkSerial = DiehlFunkBluetoothReceiver(this)
          break
        }
        catch (e: Exception) {
          Bugfender.d(getTAG(), "Verbindung zu Bluetooth-Gerät \"$deviceName\" fehlgeschlagen. EX = ${e.message}")
        }
      } else {
        println("Debug-${getTAG()} --> Unbekanntes Bluetooth-Gerät: $deviceName")
      }
    }
    // Without a connected receiver, connect throws BluetoothException and neither bluetoothData
    // nor receiver is set.
    bluetoothData = if (funkSerial != null) {
      Bugfender.i(getTAG(), "Verbindung erfolgreich hergestellt mit ${bluetoothDevice!!.name}.")
      val socket = bluetoothSocket!!
      BluetoothData().also {
        it.bluetoothDevice = bluetoothDevice
        it.bluetoothSocket = socket
        it.outputStream = socket.outputStream
        it.inputStream = socket.inputStream
      }
    } else {
      throw BluetoothException("Es wurde kein passendes Bluetooth-Gerät gefunden.")
    }
    // Must run after bluetoothData is assigned, because clearBuffer writes through this
    // connection's output stream.
    funkSerial.clearBuffer()
    // Assigned last, so if clearBuffer throws, receiver stays uninitialized and close skips
    // turnOff.
    receiver = funkSerial
    return funkSerial
  }

  override fun write(bytes: ByteArray) {
    // The bytes are decoded as UTF-8 only for the stdout debug line.
    println("Debug-${getTAG()} --> ---> sendData: ${bytes.toString(Charsets.UTF_8)}")
    bluetoothData.outputStream.write(bytes)
  }

  override fun getInputStream() : InputStream = bluetoothData.inputStream

  override fun flushOutputStream() {
    bluetoothData.outputStream.flush()
  }

  /**
   * The isInitialized checks let close run after a failed or missing connect. Any Throwable is
   * logged to Bugfender instead of propagating, so close never throws.
   */
  override fun close() {
    try {
      println("Debug-${getTAG()} --> Schließe BT Verbindung.")
      if (::receiver.isInitialized) receiver.turnOff()
      if (::bluetoothData.isInitialized) bluetoothData.close()
    } catch (t: Throwable) {
      var errorMessage = "close BT"
      errorMessage += "\nException: ${t.message}"
      Bugfender.e(getTAG(), errorMessage)
    }
  }
}
