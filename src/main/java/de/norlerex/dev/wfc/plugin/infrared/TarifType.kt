/*
 * Identifies the three tariff-reading steps in the order run executes them.
 */
package de.norlerex.dev.wfc.plugin.infrared

enum class TarifType {
    SearchOptoDevice, SearchMeter, ReadData
}
