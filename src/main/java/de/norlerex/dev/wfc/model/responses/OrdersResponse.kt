/*
 * Response whose configuration, licence information and orders all start null and are filled in by
 * assignment after construction.
 */
package de.norlerex.dev.wfc.model.responses

import de.norlerex.dev.wfc.model.LicenceInformation
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.Response
import de.norlerex.dev.wfc.settings.model.Configuration

class OrdersResponse : Response() {
    var configuration: Configuration? = null
    var licenses: LicenceInformation? = null
    var orders: List<Order>? = null
    val allOrders = listOf<Int>()
}
