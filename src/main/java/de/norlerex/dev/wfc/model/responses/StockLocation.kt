/*
 * Immutable stock location with identifying fields and a nullable list of devices.
 */
package de.norlerex.dev.wfc.model.responses

data class StockLocation(
        val id : Int,
        val name : String,
        val externKey : String,
        val stockLocationNo : String,
        val devices : List<StockLocationDevice>?
)
