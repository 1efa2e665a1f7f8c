/*
 * Marks a failure in process configuration data binding.
 */
package de.norlerex.dev.wfc.processconfig

class DatabindingException(msg: String) : ProcessConfigException(msg)
