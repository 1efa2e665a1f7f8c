package de.norlerex.dev.wfc.services

import de.norlerex.dev.wfc.model.persistance.OrderData
import de.norlerex.dev.wfc.model.persistance.OrderData_
import io.objectbox.Box
import io.objectbox.kotlin.equal
import io.objectbox.query.QueryBuilder

/**
 * Builds a query on orderId and closes it after reading the first match; null when none exists.
 */
fun Box<OrderData>.firstById(orderId: Int): OrderData? {
    return query(OrderData_.orderId equal orderId).build().use { it.findFirst() }
}

// Builds the query and closes it once the results are read
fun <T> QueryBuilder<T>.findAllAndClose(): List<T> = build().use { it.find() }
fun <T> QueryBuilder<T>.findFirstAndClose(): T? = build().use { it.findFirst() }
