/*
 * Filters order lists by pool flag, or by a start install date of today; a null date never
 * matches.
 */
package de.norlerex.dev.wfc.adapters

import de.norlerex.dev.wfc.model.Order
import kotnexlib.isToday

fun List<Order>.filterPool() = filter { it.isFromPool }

fun List<Order>.filterAssumed() = filter { !it.isFromPool }

fun List<Order>.filterToday() = filter { it.startInstallDate?.isToday() == true }
