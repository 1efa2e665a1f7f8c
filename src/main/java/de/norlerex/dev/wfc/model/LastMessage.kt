package de.norlerex.dev.wfc.model

/**
 * Sender and text of a message; date defaults to creation time in epoch milliseconds.
 */
data class LastMessage(var sender: String = "", var text: String = "", var date: Long = System.currentTimeMillis())
