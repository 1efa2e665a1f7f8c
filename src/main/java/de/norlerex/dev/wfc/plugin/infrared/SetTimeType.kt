/*
 * Step keys for setting the meter time, matching ResetMeterType's first four steps with SetTime
 * last.
 */
package de.norlerex.dev.wfc.plugin.infrared

enum class SetTimeType {
    SearchOpto,
    SearchMeter,
    ReadP0Data,
    Authenticate,
    SetTime,
}
