package de.norlerex.dev.wfc.confighandler

/**
 * A section of a Q4 text file: the header line that opened it (e.g. "[#_1]" or
 * "<~(q4data.tmp)~>") and the lines up to the next header.
 */
data class HeaderWithKeyValue<T : Line>(
    val header: String,
    val lines: List<T>
)
