/*
 * Describes a link to an optical probe as a closeable byte channel with an input stream, where
 * connect returns the probe interface that the command helpers drive. The companion factory
 * chooses a USB or Bluetooth implementation from the requested type and, for USB, whether a device
 * is attached. USB permission is requested before a USB connection object is built.
 */
package de.norlerex.dev.wfc.plugin.infrared

import android.app.Activity
import de.norlerex.dev.wfc.plugin.common.BluetoothException
import de.norlerex.dev.wfc.plugin.common.MeterReadingException
import de.norlerex.dev.wfc.plugin.infrared.opto.BluetoothOptoConnection
import de.norlerex.dev.wfc.plugin.infrared.opto.OptoInterface
import de.norlerex.dev.wfc.plugin.infrared.opto.usb.UsbOptoConnection
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

interface IOptoConnection: Closeable {

    val opto: OptoInterface<out IOptoConnection>

    val optoName: String

    val inputStream: InputStream

    @Throws(IOException::class)
    fun write(msg: String) = write(msg.toByteArray())

    @Throws(IOException::class)
    fun write(bytes: ByteArray)

    @Throws(BluetoothException::class, MeterReadingException::class, IOException::class)
    fun connect(): OptoInterface<out IOptoConnection>


    companion object {

        enum class ConnectionType { USB, BLUETOOTH, USB_OVER_BLUETOOTH }

        // USB fails with MeterReadingException when no device is attached, while
        // USB_OVER_BLUETOOTH then falls back to Bluetooth instead of failing.
        fun getConnection(connectionType: ConnectionType, activity: Activity): IOptoConnection =
                when (connectionType) {
                    ConnectionType.BLUETOOTH -> BluetoothOptoConnection(activity)
                    ConnectionType.USB -> {
                        if (UsbOptoConnection.hasUsbDeviceConnected(activity).not()) throw MeterReadingException("Kein USB-Gerät gefunden")
                        UsbOptoConnection.requestPermission(activity)
                        UsbOptoConnection(activity)
                    }
                    ConnectionType.USB_OVER_BLUETOOTH -> {
                        if (UsbOptoConnection.hasUsbDeviceConnected(activity)) {
                            UsbOptoConnection.requestPermission(activity)
                            UsbOptoConnection(activity)
                        } else BluetoothOptoConnection(activity)
                    }
                }


        // Does nothing without an attached USB device, and runCatching discards any exception from
        // the permission request, so this call never fails.
        fun checkAndRequestUSBOnly(activity: Activity) {
            if (UsbOptoConnection.hasUsbDeviceConnected(activity).not()) return
            kotlin.runCatching { UsbOptoConnection.requestPermission(activity) }
        }
    }

}
