/*
 * Serializable response holding message entries and a list of Long ids.
 */
package de.norlerex.dev.wfc.messages

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(val list: List<MessageApp>, val deleted: List<Long>)
