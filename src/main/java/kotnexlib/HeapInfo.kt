/*
 * Holds three heap memory figures, each a Long in megabytes.
 */
package kotnexlib

data class HeapInfo(
    val usedMemInMB: Long,
    val maxHeapSizeInMB: Long,
    val availableHeapSizeInMB: Long
)
