/*
 * Defines three catalog kinds that share one id and value contract, serialized polymorphically
 * through the sealed interface so that each encoded value records its concrete subclass.
 */
package de.norlerex.dev.wfc.processconfig.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface CatalogValue {

    val id: Int
    val value: String

    /**
     * Only the constructor properties _id and _value are serialized, so they are the encoded field
     * names; the id and value getters have no backing field and are not written.
     */
    @Serializable
    class BranchCatalog(private val _id: Int, private val _value: String) : CatalogValue {
        override val id: Int
            get() = _id
        override val value: String
            get() = _value
    }

    @Serializable
    class CustomerCatalog(private val _id: Int, private val _value: String) : CatalogValue {
        override val id: Int
            get() = _id
        override val value: String
            get() = _value
    }

    @Serializable
    class OrderTypeCatalog(private val _id: Int, private val _value: String) : CatalogValue {
        override val id: Int
            get() = _id
        override val value: String
            get() = _value
    }
}
