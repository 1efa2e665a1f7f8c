package de.norlerex.dev.wfc.model

/**
 * Represents a quality rating, from good to bad
 */
enum class Quality(val id: Int) {
    /**
     * Ids run from 1 for best to 3 for worst.
     */
    GreenOrGood(1),
    YellowOrMiddle(2),
    RedOrBad(3)
}
