/*
 * Writes ServerUrl as its url string; decoding takes the first entry whose url matches, and throws
 * NoSuchElementException for unknown strings.
 */
package de.norlerex.dev.wfc.settings.model

import de.norlerex.dev.wfc.enums.ServerUrl

class ServerUrlSerializer : EnumAsStringSerializer<ServerUrl>(
    "ServerUrl",
    { it.url },
    { v -> ServerUrl.entries.first { it.url == v } }
)
