package de.norlerex.dev.wfc.other

/**
 * A number as text, split into the part before and the part after the decimal separator (null when there is none).
 */
data class StringNum(val beforeComma: String, val afterComma: String?)
