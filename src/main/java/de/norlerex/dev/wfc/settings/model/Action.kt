/*
 * Holds one configured action with its parameters, components and conditions, and decides whether
 * it applies to the current order and device. The public check compares the order type, branch id
 * and device category against the conditions named "Order.orderType", "Order.branchId" and
 * "Device.catId".
 */
package de.norlerex.dev.wfc.settings.model

import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.settings.anyToIntOrNull

data class Action(
    val catId: CatSettingID,
    val position: Int,
    val name: String,
    val returnDataType: Int,
    val hint: String?,

    val parameters: List<Parameter>?,
    val components: List<Int>?,
    val conditions: List<Condition>?,
) {

    /**
     * True only when the device, order type and branch checks all pass. An action with a
     * "Device.catId" condition is rejected outright when no device is given.
     */
    fun checkForDeviceCategoryOrderTypeAndBranchId(stack: PcObjStack, device: Device?): Boolean {
        val deviceCategoryCondition = this.conditions?.firstOrNull { it.name == "Device.catId" }
        if (deviceCategoryCondition != null && device == null) {
            return false
        }
        // Reaching here with a null device means there is no device-category condition, so the
        // device check passes.
        val deviceCheck =
            if (deviceCategoryCondition == null || device == null) true else this.checkTypeNumber(
                "Device.catId",
                device.categoryId.toDouble()
            )
        val ORDER_TYPE_ID = "Order.orderType"
        val orderTypeCheck = this.checkTypeNumber(ORDER_TYPE_ID, stack.order.type.id.toDouble())
        val BRANCH_ID = "Order.branchId"
        val branchCheck = this.checkTypeNumber(BRANCH_ID, stack.order.branch.id.toDouble())

        return deviceCheck && orderTypeCheck && branchCheck
    }

    /**
     * A missing condition list, a missing named condition or values that are not TypeString all
     * return emptyCheck, which defaults to true, so unconstrained fields never block the action.
     */
    private fun checkTypeNumber(name: String, inNumber: Double, emptyCheck: Boolean = true): Boolean {
        val conditionList = this.conditions ?: return emptyCheck
        val condition = conditionList.firstOrNull { it.name == name } ?: return emptyCheck

        val values = condition.values as? DataTypeValues.TypeString
        val filteredValues = values?.values ?: return emptyCheck
        // Passes if any listed value, converted to a number, satisfies the condition's operator
        // against inNumber.
        val anders = filteredValues.firstOrNull {
            val intValue = anyToIntOrNull(it)?.toDouble()
            condition.checkWithOperatorForDouble(intValue, inNumber)
        }
        return anders != null
    }
}
