/*
 * Common base for the process configuration exceptions shown here.
 */
package de.norlerex.dev.wfc.processconfig

open class ProcessConfigException(msg: String) : Exception(msg)
