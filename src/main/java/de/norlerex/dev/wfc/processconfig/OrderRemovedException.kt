/*
 * Marks a process configuration failure caused by a removed order.
 */
package de.norlerex.dev.wfc.processconfig

class OrderRemovedException(msg: String) : ProcessConfigException(msg)
