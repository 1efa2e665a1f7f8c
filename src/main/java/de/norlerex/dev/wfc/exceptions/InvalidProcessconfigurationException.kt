/*
 * Plain Exception subclass carrying only a message, with no cause attached.
 */
package de.norlerex.dev.wfc.exceptions

class InvalidProcessconfigurationException(msg: String) : Exception(msg)
