/*
 * Pairs an order id and finished flag with the order's meters and their passwords.
 */
package de.norlerex.dev.wfc.multiFunk

data class OrderMultiFunk (
    val meters: List<MeterDetails>,
    val orderId: String,
    val finished: Boolean,
) {
    data class MeterDetails (
        val meterNo: String,
        val password: String,
    )
}
