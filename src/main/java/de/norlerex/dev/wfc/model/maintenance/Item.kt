/*
 * Mutable order position; amount starts at 0.0, while all text properties start as null.
 */
package de.norlerex.dev.wfc.model.maintenance

/**
 * Maintenance item of an order (material or service position).
 */
class Item {
    var type: String? = null
    var no: String? = null
    var description: String? = null
    var amount = 0.0
    var unit: String? = null
}
