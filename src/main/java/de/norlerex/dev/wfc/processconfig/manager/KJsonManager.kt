/*
 * Holds one shared kotlinx Json instance, so PC JSON written by storePcs in OrderServiceKt and PC
 * JSON read back later use the same settings.
 */
package de.norlerex.dev.wfc.processconfig.manager

import kotlinx.serialization.json.Json

/**
 * The kotlinx JSON configuration for the process configurations (PCs) stored in the DB.
 */
object KJsonManager {

    /**
     * Writes every field, also those at their default values, and ignores unknown keys, so a PC stored by another app
     * version can still be read.
     */
    val json: Json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
}
