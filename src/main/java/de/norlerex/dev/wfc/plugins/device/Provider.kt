/*
 * Mobile networks matched by two-digit code against the second scan-row field.
 */
package de.norlerex.dev.wfc.plugins.device

enum class Provider(val code: String) {
    Telekom("01"),
    Vodafone("02"),
    Telefonica("03")
}
