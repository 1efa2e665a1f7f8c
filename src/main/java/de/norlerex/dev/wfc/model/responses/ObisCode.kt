/*
 * Immutable record holding an id, an obisTypenId and an obisCode string.
 */
package de.norlerex.dev.wfc.model.responses

data class ObisCode(
        val id : Int,
        val obisTypenId : Int,
        val obisCode : String
)
