/*
 * Holds the result handed back by a multi-radio reading and turns it into parsed meter values. It
 * implements Serializable so it can travel as an Intent extra, which readMultiFunkResult reads
 * back. getOrderToStoreTheData resolves the target order. That order, by default, picks the branch
 * recoding used by getDataParsed.
 */
package de.norlerex.dev.wfc.plugin.funk.multifunk

import de.norlerex.dev.wfc.model.BranchObisRecoding
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.FunkObisResult
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.SettingsService
import java.io.Serializable

data class ReturnMultiFunkData(
  val orderNo: String?,
  val meterNoFromOrder: String?,
  val meterNoFromTelegram: String,
  val rawMeterValues: String,
  val createNewFreeOrder: Boolean
) : Serializable {
  /**
   * Parses rawMeterValues, passing a recoding only when an order exists and the settings hold an
   * entry for its branch; otherwise the recoding is null.
   */
  fun getDataParsed(order: Order? = getOrderToStoreTheData()): List<FunkObisResult> = FunkObisResult.getFunkMeterResultsFromRawSource(
    rawMeterValues,
    order?.let {
      // The first settings entry whose branch equals the order's branch and whose list is not
      // empty wins; with no match, orElse gives null.
      SettingsService
        .settings
        .branchObisRecodingList
        .stream()
        .filter { (branch, list) ->
          branch == it.branch && list.isNotEmpty()
        }
        .findFirst()
        .orElse(null) as BranchObisRecoding?
    }
  )

  /**
   * Returns null when orderNo is null or createNewFreeOrder is true; otherwise the order comes
   * from a lookup by number.
   */
  fun getOrderToStoreTheData(): Order? {
    return if (orderNo != null && !createNewFreeOrder) {
      OrderDataService.getOrderByNo(orderNo)
    } else null
  }
}
