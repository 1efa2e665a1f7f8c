/*
 * Wraps a nullable list of stock locations as a Response subtype.
 */
package de.norlerex.dev.wfc.model.responses

import de.norlerex.dev.wfc.model.Response

data class StockLocationsResponse(val stockLocations: List<StockLocation>?) : Response()
