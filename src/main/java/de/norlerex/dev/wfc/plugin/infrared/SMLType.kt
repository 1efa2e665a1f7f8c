/*
 * Names the two steps of SML reading, opto search and message reading, as enum keys.
 */
package de.norlerex.dev.wfc.plugin.infrared

enum class SMLType {
    SearchOpto,
    ReadMessages,
}
