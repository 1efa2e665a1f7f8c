/*
 * Holds a consumption point's name, which defaults to empty, and an optional description and
 * apartment number.
 */
package de.norlerex.dev.wfc.model

class PointOfConsumption {
    var name = ""
    var description: String? = null
    var apartmentNo: String? = null
}
