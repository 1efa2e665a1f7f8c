/*
 * Mobile network providers, each with a code string and display name; Unknown has an empty code.
 */
package de.norlerex.dev.wfc.model.enums

enum class SignalStrengthProvider(val code: String, val providerName: String) {
    Telekom("26201", "T-Mobile"),
    Vodafone("26202", "Vodafone"),
    Telefonica("26203", "Telefónica"),
    Unknown("", "Unknown");
}
