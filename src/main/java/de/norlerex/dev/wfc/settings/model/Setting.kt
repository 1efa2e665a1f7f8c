/*
 * Sealed serializable root of settings, so serialized subtypes are told apart by their serial
 * names.
 */
package de.norlerex.dev.wfc.settings.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface Setting
