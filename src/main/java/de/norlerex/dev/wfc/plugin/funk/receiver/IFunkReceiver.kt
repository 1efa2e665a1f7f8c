/*
 * Base for receiver drivers, which send commands such as buffer clears and telegram requests
 * through the connection they hold. Being sealed, its subclasses must sit in this package and
 * module.
 */
package de.norlerex.dev.wfc.plugin.funk.receiver

@Suppress("unused")
sealed class IFunkReceiver(connection: IFunkConnection) {
  internal val connection: IFunkConnection = connection

  abstract val name: String

  abstract fun turnOff()
  abstract fun clearBuffer()

  abstract fun requestSingleTelegram()
  abstract fun requestSingleTelegramWithRssi()
  abstract fun requestMultipleTelegrams()
  abstract fun requestMultipleTelegramsWithRssi()
}
