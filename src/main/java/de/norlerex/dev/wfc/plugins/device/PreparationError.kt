/*
 * prepaireData failures: no [#_n] section, or a malformed scan row.
 */
package de.norlerex.dev.wfc.plugins.device

enum class PreparationError {
    ResultHeaderNotFound,
    ParseError,
}
