/*
 * Describes one message with its title, text, button labels, optional button link and display
 * rule.
 */
package de.norlerex.dev.wfc.messages

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires every key, even the nullable ones.
 */
@Serializable
data class MessageApp(
    val id: Long,
    val title: String,
    val message: String,
    val positiveButtonText: String,
    val negativeButtonText: String?,
    val positiveButtonUrl: String?,
    val showOnlyOnce: MessageRule,
)
