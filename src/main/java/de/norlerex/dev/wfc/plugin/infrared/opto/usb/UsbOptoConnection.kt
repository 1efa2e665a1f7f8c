/*
 * Opens the first USB serial device that the Android USB manager reports and returns a UsbOpto
 * that configures it. Received bytes are exposed through a piped input stream. connect must run
 * first: it sets port, recreates the pipe pair, starts a background reader that pushes each
 * received chunk into the pipe, and stores the instance that opto returns. Writes go straight to
 * the port, and close shuts the port and both pipe ends. A missing device or missing permission
 * raises MeterReadingException, and a permission request is sent first when permission is missing.
 */
package de.norlerex.dev.wfc.plugin.infrared.opto.usb

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

import com.bugfender.sdk.Bugfender
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.common.MeterReadingException
import de.norlerex.dev.wfc.plugin.infrared.IOptoConnection
import de.norlerex.dev.wfc.plugin.infrared.opto.OptoInterface

import java.io.PipedInputStream
import java.io.PipedOutputStream

class UsbOptoConnection(private val activity: Activity) : IOptoConnection {

  companion object {

    fun hasUsbDeviceConnected(context: Context): Boolean {
      val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
      val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
      return availableDrivers.isNotEmpty()
    }

    /**
     * Only the first device found is asked for. createPendingResult targets the activity, so the
     * answer arrives in its onActivityResult under this request code.
     */
    fun requestPermission(activity: Activity, permissionRequestIdentifier: Int = 0x107B) {
      val manager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
      val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
      if (availableDrivers.isEmpty()) {
        throw MeterReadingException("Kein USB-Gerät gefunden")
      }
      manager.requestPermission(
        availableDrivers[0].device,
        activity.createPendingResult(
          permissionRequestIdentifier,
          Intent(),
          PendingIntent.FLAG_CANCEL_CURRENT
        )
      )
    }
  }

  override val optoName = "USB-Opto"
  private val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
  private var optoInstance: OptoInterface<UsbOptoConnection>? = null
  /**
   * Bytes the reader thread writes to out become readable from input. Both ends are replaced on
   * every connect, so a new session starts with an empty pipe.
   */
  private var out = PipedOutputStream()
  private var input = PipedInputStream(out)
  lateinit var port: UsbSerialPort

  override fun connect(): OptoInterface<UsbOptoConnection> {
    val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
    if (availableDrivers.isEmpty()) {
      throw MeterReadingException("Kein USB-Gerät gefunden")
    }

    val driver = availableDrivers[0]
    val connection = usbManager.openDevice(driver.device)
    // openDevice yields null when the app lacks permission. A request is sent and the call fails,
    // so the caller must call connect again after permission is granted.
    if (connection == null) {
      usbManager.requestPermission(
        driver.device,
        activity.createPendingResult(0x107B, Intent(), PendingIntent.FLAG_CANCEL_CURRENT)
      )
      throw MeterReadingException("Keine Berechtigung für USB-Gerät")
    }

    // Only the first port of the first driver is used.
    port = driver.ports[0]
    port.open(connection)

    out = PipedOutputStream()
    input = PipedInputStream(out)

    buildInputStream()

    return UsbOpto(this).also { optoInstance = it }
  }

  // Forwards all bytes received from the serial port into the piped input stream
  private fun buildInputStream() {
    SerialInputOutputManager(port, object : SerialInputOutputManager.Listener {
      override fun onNewData(data: ByteArray) {
        ("Empfangen: " + String(data)).also { println(it) }
        // A piped write blocks while the pipe buffer is full, so the reader thread stalls until
        // inputStream is read.
        out.write(data)
        out.flush()
      }

      override fun onRunError(e: Exception) {
        Bugfender.e(getTAG(), "USB readUntil" + "\nException: " + e.message)
      }

    }).start()
  }

  /**
   * Throws until connect has completed.
   */
  override val opto: OptoInterface<UsbOptoConnection> get() {
    return optoInstance ?: throw IllegalArgumentException("Opto wurde noch nicht initialisiert!")
  }

  override fun write(bytes: ByteArray) {
    ("---> sendData: " + String(bytes)).also { println(it) }
    // Waits at most 10000 ms for the write.
    port.write(bytes, 10000)
  }

  override val inputStream: PipedInputStream get() {
    return input
  }

  override fun close() {
    try {
      // If connect never ran, reading the lateinit port throws, and the catch below logs it
      // without closing the pipes.
      if (port.isOpen) {
        port.close()
      }

      out.close()
      input.close()
    } catch (e: Exception) {
      Bugfender.e(getTAG(), "USB-Close" + "\nException: " + e.message)
    }
  }

  class UsbDeviceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        // Reacts only to attach events and does nothing when the context is not an Activity.
        UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
          requestPermission(context as? Activity ?: return)
        }
      }
    }
  }
}
