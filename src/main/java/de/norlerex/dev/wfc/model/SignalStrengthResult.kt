package de.norlerex.dev.wfc.model

import java.time.LocalDateTime

/**
 * Ergebnis eines Signalstärke-Durchganges
 */
data class SignalStrengthResult(
    val key: String,
    val time: LocalDateTime,
    val isExternal: Boolean,
    val telekom: SignalProviderData,
    val vodafone: SignalProviderData,
    val telefonica: SignalProviderData
)
