/*
 * Models a section line in two stages: raw Text from findHeaders, then KeyValues once
 * splitValuesEF has parsed it.
 */
package de.norlerex.dev.wfc.confighandler

/**
 * One line of a section of a Q4 text file: either the raw text or, after splitValuesEF, a
 * "key=value,value,..." entry split into its key and its comma-separated values.
 */
sealed class Line {
    data class Text(val text: String) : Line()

    data class KeyValues(val key: String, val values: List<String>) : Line()
}
