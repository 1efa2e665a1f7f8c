/*
 * Named systems, each paired with a fixed integer id.
 */
package de.norlerex.dev.wfc.messages

@Suppress("unused")
enum class Systems(val id: Int) {
    DevAll(-1),
    All(0),
    WFC(10),
    WFC_AOS(11),
    WFC_IOS(12),
    WFC_BE(13),
    AssetsMobile(20),
}
