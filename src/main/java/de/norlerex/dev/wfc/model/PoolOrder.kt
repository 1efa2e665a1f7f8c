/*
 * Reduces an Order to its id, number, install window and fixed-date flag.
 */
package de.norlerex.dev.wfc.model

data class PoolOrder(
        val id: Int,
        val no: String,
        val startInstallDate: Long?, // in Sekunden
        val endInstallDate: Long?, // in Sekunden
        val isFixedInstallDate: Boolean
) {
    /**
     * Millisecond times are divided by 1000, which truncates the remainder; a null calendar stays
     * null.
     */
    constructor(order: Order) : this(order.id, order.no, order.startInstallDate?.timeInMillis?.div(1000), order.endInstallDate?.timeInMillis?.div(1000), order.isFixedInstallDate)
}
