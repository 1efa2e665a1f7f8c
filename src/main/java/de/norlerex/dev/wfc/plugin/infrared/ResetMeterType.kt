/*
 * Declares five constants, whose declaration order sets their ordinals from 0 to 4.
 */
package de.norlerex.dev.wfc.plugin.infrared

enum class ResetMeterType {
    SearchOpto,
    SearchMeter,
    ReadP0Data,
    Authenticate,
    ResetMeter
}
