/*
 * Exception for meter-reading failures, optionally wrapping the underlying cause.
 */
package de.norlerex.dev.wfc.plugin.common

class MeterReadingException(message: String, cause: Throwable? = null) : Exception(message, cause)
