/*
 * One provider's signal strength reading, with optional network type and extra text.
 */
package de.norlerex.dev.wfc.model

import de.norlerex.dev.wfc.model.enums.SignalStrengthProvider

data class SignalProviderData(
    val provider: SignalStrengthProvider,
    val networkType: String = "",
    val signalStrengthDb: Double,
    val unknown: String = ""
)
