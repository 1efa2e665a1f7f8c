/*
 * Carries one meter's status and raw reading, looks up its order by number, and parses the raw
 * data into OBIS results using the recoding set in the settings for that order's branch.
 */
package de.norlerex.dev.wfc.multiFunk

import de.norlerex.dev.wfc.model.BranchObisRecoding
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.FunkObisResult
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.SettingsService
import java.util.Optional

data class MultiFunkResult(
    val status: Status,
    val orderNo: String?,
    val meterNo: String,
    val data: String
) {
    /**
     * Scans all orders on every access and returns the first whose no equals orderNo, or null when
     * orderNo is null or nothing matches.
     */
    val order: Order?
        get() {
            if (orderNo != null)
                for (order in OrderDataService.getAllOrders()) if (order.no == orderNo) return order
            return null
        }

    fun getDataParsed(order: Order? = this.order): List<FunkObisResult> {
        // With no order, or no branch entry that holds recodings, the parser receives null.
        val recodingOptional = if(order == null) Optional.empty<BranchObisRecoding>() else SettingsService.settings.branchObisRecodingList.stream().filter {
            (branch, recodings) -> branch == order.branch && recodings.isNotEmpty()
        }.findFirst()
        return FunkObisResult.getFunkMeterResultsFromRawSource(data, recodingOptional.orElse(null))
    }
}
