package de.norlerex.dev.wfc.model

import kotlinx.serialization.Serializable

/**
 * Serializable customer record with catId defaulting to -1 and an empty name.
 */
@Serializable
class Customer {
    var catId: Int = -1
    var name: String = ""
}
