/*
 * Names seven reading steps as plain constants with no data or behaviour.
 */
package de.norlerex.dev.wfc.plugin.infrared

enum class LPType {
    SearchOptoDevice,
    SearchMeter,
    ReadP0Data,
    Authenticate,
    ReadData,
    SearchMeterTarif,
    ReadDataTarif
}
