/*
 * Collects the distinct values found in a fixed list of orders so that a filter screen can offer
 * them as choices. The init block runs setSuggestionData once, filling the value lists, the date
 * range and the time range; later changes to the orders are not reflected. getBranches and
 * getTypes turn stored ids into catalog entries through CatalogService. Each getter puts an "all"
 * sentinel first.
 */
package de.norlerex.dev.wfc.filters

import android.content.Context
import de.norlerex.R
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.enums.CatalogType
import de.norlerex.dev.wfc.kotlin.getDistrict
import de.norlerex.dev.wfc.kotlin.setTimeMillis
import de.norlerex.dev.wfc.model.Branch
import de.norlerex.dev.wfc.model.Element
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.OrderType
import de.norlerex.dev.wfc.services.CatalogService
import java.time.LocalTime
import java.util.Calendar
import kotnexlib.toLocalTime

class FilterSuggestions(private val unfilteredOrders: List<Order> = ArrayList(), context: Context) {
    var cities: MutableList<String> = ArrayList()
    var streets: MutableList<String> = ArrayList()
    private var branches: MutableList<Int> = ArrayList()
    private var types: MutableList<Int> = ArrayList()
    var colors: MutableList<Int> = ArrayList()
    var zipCodes: MutableList<Int> = ArrayList()
    var streetNumbers: MutableList<Int> = ArrayList()
    /**
     * start begins in year 3000 and end at epoch zero, so the first dated order replaces both.
     * Without dated orders they keep these extremes.
     */
    val start: Calendar = Calendar.getInstance().also { it.set(Calendar.YEAR, 3000) }
    val end: Calendar = Calendar.getInstance().also { it.setTimeMillis(0L) }
    /**
     * Seeded from the first order when it has both dates, then widened to the earliest start time
     * and latest end time of day.
     */
    var timeStart: LocalTime = LocalTime.now()
    var timeEnd: LocalTime = LocalTime.now()
    /**
     * Sentinels with id -1 that the getters place at index 0.
     */
    val allBranchesItem: Branch = Branch(Element(-1, context.getString(R.string.all_branches)))
    val allOrderTypesItem: OrderType = OrderType(Element(-1, context.getString(R.string.all_types)))
    val allDistricts = "Alle Ortsteile"

    private fun setSuggestionData() {
        unfilteredOrders.firstOrNull()?.apply {
            if(startInstallDate != null && endInstallDate != null) {
                timeStart = startInstallDate!!.toLocalTime()
                timeEnd = endInstallDate!!.toLocalTime()
            }
        }


        for (order in unfilteredOrders) {
            order.getAddressByType(AddressType.CONSUMER)?.apply {
                location?.also {
                    // Each value is added only when absent, so the lists keep first-seen order
                    // without duplicates.
                    if (!cities.contains(it.name)) {
                        cities.add(it.name)
                    }
                    if (!streets.contains(it.street.name)) {
                        streets.add(it.street.name)
                    }
                    if (!streetNumbers.contains(it.street.getNoAsInt())) {
                        streetNumbers.add(it.street.getNoAsInt())
                    }
                    if (!zipCodes.contains(it.getZipCodeAsInt())) {
                        zipCodes.add(it.getZipCodeAsInt())
                    }
                }
            }

            if (!types.contains(order.type.id)) {
                types.add(order.type.id)
            }

            if (!colors.contains(order.getHexColorAsInt())) {
                colors.add(order.getHexColorAsInt())
            }

            if (!branches.contains(order.branch.id)) {
                branches.add(order.branch.id)
            }

            order.startInstallDate?.apply {

                // The date range compares full timestamps, but timeStart compares only the time of
                // day. For example, starts at 07:30 Monday and 06:45 Friday give timeStart 06:45.
                if (this.before(start)) {
                    start.setTimeMillis(timeInMillis)
                }

                if (this.after(end)) {
                    end.setTimeMillis(timeInMillis)
                }

                if(toLocalTime().isBefore(timeStart)) {
                    timeStart = toLocalTime()
                }
            }

            if(order.endInstallDate != null && order.endInstallDate!!.toLocalTime().isAfter(timeEnd)) {
                timeEnd = order.endInstallDate!!.toLocalTime()
            }
        }
    }

    fun getBranches() : List<Branch> {
        val branches = ArrayList<Branch>()
        branches.add(allBranchesItem)

        this.branches.forEach {
            // Each id is looked up in the BRANCH catalog on every call, so the result reflects the
            // catalog at call time.
            val branch = Branch(CatalogService.getInstance().getCatalogByType(CatalogType.BRANCH).getElemetById(it))
            branches.add(branch)
        }

        return branches
    }

    fun getTypes() : List<OrderType> {
        val types = ArrayList<OrderType>()
        types.add(allOrderTypesItem)

        this.types.forEach {
            val type = OrderType(CatalogService.getInstance().getCatalogByType(CatalogType.ORDER_TYPE).getElemetById(it))
            types.add(type)
        }

        return types
    }

    fun getDistricts(): List<String> {
        // Computed from the orders on each call rather than at init. Null districts are skipped
        // and the sentinel goes to index 0.
        return unfilteredOrders
            .map { it.getAddressByType(AddressType.CONSUMER)?.getDistrict() }
            .filterNotNull()
            .distinct()
            .toMutableList()
            .apply {
                add(0, allDistricts)
            }
    }



    /**
     * Runs after every property initializer above, because Kotlin initializes in declaration
     * order; the lists must exist before setSuggestionData fills them.
     */
    init {
        setSuggestionData()
    }
}
