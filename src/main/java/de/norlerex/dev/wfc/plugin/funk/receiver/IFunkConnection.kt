/*
 * Abstracts the byte link to a radio receiver: connect returns the receiver, and writes, reads and
 * flushes go through the open streams.
 */
package de.norlerex.dev.wfc.plugin.funk.receiver

import java.io.Closeable
import java.io.InputStream

interface IFunkConnection : Closeable {
  val funkReceiver: IFunkReceiver
  fun connect() : IFunkReceiver
  /**
   * Encodes the text as UTF-8 and delegates to the byte overload.
   */
  fun write(msg: String) = write(msg.toByteArray(Charsets.UTF_8))
  fun write(bytes: ByteArray)
  fun getInputStream(): InputStream
  fun flushOutputStream()
}
