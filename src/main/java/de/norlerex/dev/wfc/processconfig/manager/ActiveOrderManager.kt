package de.norlerex.dev.wfc.processconfig.manager

import de.norlerex.dev.wfc.model.Order

/**
 * Verwaltet den derzeit in der Process Config aktiven Order.
 * */
object ActiveOrderManager {

    /**
     * Volatile makes a write from one thread visible to readers on other threads. It does not make
     * read-then-write sequences atomic.
     */
    @Volatile
    var activeOrder: Order? = null

    fun clearActiveOrder() { activeOrder = null }

}
