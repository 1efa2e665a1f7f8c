package de.norlerex.dev.wfc.model.responses

/**
 * Task created on the server for an uploaded free order task.
 */
data class Task(val id: Long)
