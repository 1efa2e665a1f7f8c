/*
 * Mutable characteristic record whose properties, including value, all start as null.
 */
package de.norlerex.dev.wfc.model.maintenance

/**
 * Characteristic (Sachmerkmal) of a functional location; value is entered by the technician.
 */
class ObjectParameter {
    var no: String? = null
    var description: String? = null
    var type: String? = null
    var unit: String? = null
    var value: String? = null
}
