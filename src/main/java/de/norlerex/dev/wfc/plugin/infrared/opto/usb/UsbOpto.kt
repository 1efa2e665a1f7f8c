/*
 * Sets the framing and baud rate of the USB serial port held by the connection. Each change writes
 * data bits, stop bits, parity and baud together, so the class records the framing last applied
 * and reuses it when only the baud rate changes.
 */
package de.norlerex.dev.wfc.plugin.infrared.opto.usb

import com.hoho.android.usbserial.driver.UsbSerialPort
import de.norlerex.dev.wfc.plugin.infrared.Baudrate
import de.norlerex.dev.wfc.plugin.infrared.opto.OptoInterface

class UsbOpto(connection: UsbOptoConnection) :
  OptoInterface<UsbOptoConnection>(connection) {

  private enum class DataType {
    Type_7E1,
    Type_8N1
  }

  /**
   * Starts as 7E1, so setBaudrate called before any set method applies 7 data bits and even
   * parity.
   */
  private var currentDataType = DataType.Type_7E1

  private fun set7E1WithBaud(baudrate: Baudrate) {
    currentDataType = DataType.Type_7E1
    connection.port.setParameters(
      baudrate.baudrate,
      UsbSerialPort.DATABITS_7,
      UsbSerialPort.STOPBITS_1,
      UsbSerialPort.PARITY_EVEN
    )
  }

  private fun set8N1WithBaud(baudrate: Baudrate) {
    currentDataType = DataType.Type_8N1
    connection.port.setParameters(
      baudrate.baudrate,
      UsbSerialPort.DATABITS_8,
      UsbSerialPort.STOPBITS_1,
      UsbSerialPort.PARITY_NONE
    )
  }

  override fun set7E1() {
    set7E1WithBaud(Baudrate.Baud_300)
  }

  override fun set8N1() {
    set8N1WithBaud(Baudrate.Baud_9600)
  }

  /**
   * For example, after set8N1 a call with Baud_300 keeps 8 data bits and no parity and changes
   * only the rate.
   */
  override fun setBaudrate(baudrate: Baudrate) {
    when (currentDataType) {
      DataType.Type_7E1 -> set7E1WithBaud(baudrate)
      DataType.Type_8N1 -> set8N1WithBaud(baudrate)
    }
  }

  override fun sendPowerHigh() {}
}
