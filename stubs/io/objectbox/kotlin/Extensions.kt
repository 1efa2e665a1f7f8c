// Stand-in for the io.objectbox.kotlin extensions (objectbox-kotlin), over the stand-in BoxStore,
// Property and QueryCondition of this folder.
package io.objectbox.kotlin

import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.Property
import io.objectbox.query.PropertyQueryCondition
import io.objectbox.query.QueryCondition

inline fun <reified T> BoxStore.boxFor(): Box<T> = boxFor(T::class.java)

infix fun <T> Property<T>.equal(value: Int): PropertyQueryCondition<T> = equal(value)

infix fun <T> Property<T>.equal(value: String): PropertyQueryCondition<T> = equal(value)

infix fun <T> Property<T>.notEqual(value: String): PropertyQueryCondition<T> = notEqual(value)

infix fun <T> QueryCondition<T>.and(queryCondition: QueryCondition<T>): QueryCondition<T> = and(queryCondition)
