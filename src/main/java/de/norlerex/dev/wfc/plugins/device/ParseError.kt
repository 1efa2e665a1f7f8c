/*
 * Sole parse failure: no section header contains "q4data.tmp".
 */
package de.norlerex.dev.wfc.plugins.device

enum class ParseError {
    Q4DataHeaderNotFound
}
