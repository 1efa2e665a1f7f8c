/*
 * Holds memory figures in megabytes: used, maximum and available heap.
 */
package de.norlerex.dev.wfc.kotlin

data class HeapInfo(val usedMemInMB: Long, val maxHeapSizeInMB: Long, val availableHeapSizeInMB: Long)
