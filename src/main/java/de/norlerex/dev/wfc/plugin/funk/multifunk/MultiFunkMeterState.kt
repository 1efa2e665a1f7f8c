/*
 * Names the UI stages: receiver search, then meter search.
 */
package de.norlerex.dev.wfc.plugin.funk.multifunk

enum class MultiFunkMeterState {
    SearchReceiver,
    SearchMeters
}
