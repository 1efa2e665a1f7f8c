package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

/**
 * Recodes the OBIS code from into to for one branch (see ObisConfig).
 */
@Serializable
data class ObisTransformation(
    val from: String,
    val to: String
)
