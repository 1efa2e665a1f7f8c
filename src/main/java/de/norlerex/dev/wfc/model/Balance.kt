package de.norlerex.dev.wfc.model

/**
 * Open amount of an order, shown as "<value> <currency>".
 */
data class Balance(
    var value: Double? = null,
    var currency: String? = null,
)
