package de.norlerex.dev.wfc.model.persistance

import de.norlerex.dev.wfc.processconfig.manager.KJsonManager
import de.norlerex.dev.wfc.processconfig.model.RootPc

/**
 * Returns the root process configuration decoded from the stored JSON data.
 *
 */
fun ProzKonData.getPC(): RootPc {
    val json = KJsonManager.json
    // Throws a serialization exception if jsonPC is malformed or does not match RootPc.
    return json.decodeFromString(RootPc.serializer(), jsonPC)
}
