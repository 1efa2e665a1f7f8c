/*
 * Wraps a device-number string in an inline class; equality compares the wrapped value.
 */
package de.norlerex.dev.wfc.other

@JvmInline
value class DeviceNumber(val value: String)
