package de.norlerex.dev.wfc.gui.components.util

/**
 * Exception for better debugging in case databindings are wrong
 */
class ComponentDatabindingException(msg : String) : Exception(msg)
