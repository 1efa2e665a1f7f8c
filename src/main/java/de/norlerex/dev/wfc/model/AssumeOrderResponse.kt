/*
 * Response holding two lists of FailedOrder records, both empty by default.
 */
package de.norlerex.dev.wfc.model

@Suppress("PropertyName")
class AssumeOrderResponse : Response() {
    var failedOrders: List<FailedOrder> = emptyList()
    var orders: List<FailedOrder> = emptyList()
}
