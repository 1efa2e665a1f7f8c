/*
 * Drives a Diehl IZAR Bluetooth receiver by sending each command through the connection passed in.
 * FunkBluetoothConnection creates it after the socket connects and calls clearBuffer once streams
 * exist.
 */
package de.norlerex.dev.wfc.plugin.funk.receiver

class DiehlFunkBluetoothReceiver(connection: IFunkConnection) : IFunkReceiver(connection) {
  override val name: String = "Diehl IZAR BT 868"

  /**
   * The flush pushes the command out before FunkBluetoothConnection.close shuts the streams, which
   * happens right after this call.
   */
  override fun turnOff() {
    connection.write(byteArrayOf())
    connection.flushOutputStream()
  }

  override fun clearBuffer() {
    connection.write(byteArrayOf())
  }

  override fun requestSingleTelegram() {
    connection.write(byteArrayOf())
  }

  override fun requestSingleTelegramWithRssi() {
    connection.write(byteArrayOf())
  }

  override fun requestMultipleTelegrams() {
    connection.write(byteArrayOf())
  }

  override fun requestMultipleTelegramsWithRssi() {
    connection.write(byteArrayOf())
  }
}
