package de.norlerex.dev.wfc.other

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.model.Order
import kotnexlib.HashAlgorithm
import kotnexlib.compress
import kotnexlib.hash

object BugfenderUtils {

    @Volatile
    private var lastDebugLog: String = ""

    @Volatile
    private var lastQueueLog: String = ""

    private var sentOrdersHash: String = ""
    private var sentAsyncOrdersHash: String = ""

    fun secureDebug(instance: Any, msg: String) {
        // Only suppresses a message identical to the previous one. An alternating pair of messages
        // is logged every time.
        if (lastDebugLog == msg)
            return
        lastDebugLog = msg
        Bugfender.d(getTAG(instance), msg)
    }

    fun logWaitingQueue(instance: Any, syncQueue: SyncQueue) {
        val log =
            "Count waiting queue = ${syncQueue.waitingQueueSize}; retrying = ${syncQueue.isRetrying} + Orders -> ${syncQueue.waitingQueueOrderNos}"
        // The entry is built first, so any change in count, retry flag or order numbers gets
        // logged.
        if (lastQueueLog == log)
            return

        lastQueueLog = log
        Bugfender.d(getTAG(instance), log)
    }

    fun logOrdersOnlyOnChange(orders: List<Order>) {
        // Large order lists are sent compressed to keep the log entry small
        val ordersStr = if (orders.size > 1_000)
            // If compression returns null, the fallback text is hashed, so repeated failures count
            // as unchanged and are logged only once.
            orders.joinToString { it.no }.compress() ?: "Error compressing"
        else
            orders.take(1_000).joinToString { it.no }

        // Only the MD5 of the list is kept, so large lists aren't held in memory between calls.
        // Same order numbers in the same order mean no new entry.
        val hash = ordersStr.hash(HashAlgorithm.MD5)
        if (hash == sentOrdersHash) {
            Bugfender.i(getTAG(this), "Aufträge in der Liste: Unverändert zum letzten mal!")
            return
        }
        sentOrdersHash = hash

        val msg = "Aufträge in der Liste (${orders.size}): $ordersStr"
        Bugfender.i(getTAG(this), msg)
    }

    fun printAsyncOrdersOnlyOnChange(additionalInfo: String, orders: List<Order>) {
        val ordersStr = orders.joinToString { it.no }

        val hash = ordersStr.hash(HashAlgorithm.MD5)
        if (sentAsyncOrdersHash == hash) {
            Bugfender.i(getTAG(this), "Asynchrone Aufträge in der Liste: Unverändert zum letzten mal!")
            return
        }

        Bugfender.i(getTAG(this), "$additionalInfo\n$ordersStr")
        sentAsyncOrdersHash = hash
    }

}
