package de.norlerex.dev.wfc.model

/**
 * Represents the origins of a measurement
 */
enum class Origin(val id: Int) {
    /**
     * The id, not the ordinal, is the numeric value this origin maps to.
     */
    App(1),
    ExternelMeasurement(2)
}
