/*
 * Holds one configured condition made of a category setting id, a name, an integer operator code
 * and typed values. It evaluates numeric comparisons by finding the Operator entry whose catId
 * equals that code.
 */
package de.norlerex.dev.wfc.settings.model

data class Condition(
    val catId: CatSettingID,
    val name: String,
    val operator: Int,
    val values: DataTypeValues = DataTypeValues.TypeEmpty
) {


    /** Returns a boolean value, whether the condition is met or not*/
    fun checkWithOperatorForDouble(checkValue: Double?, setpointValue: Double?): Boolean =
        when (Operator.values().firstOrNull { it.catId == operator } ?: Operator.Equals) {
            // An operator code that matches no Operator catId falls back to Equals. Equals and
            // NotEquals use nullable equality, so two nulls count as equal: (null, null) gives
            // true here.
            Operator.Equals -> checkValue == setpointValue
            Operator.NotEquals -> checkValue != setpointValue
            // The ordering comparisons return false when either side is null. For example, Greater
            // with (5.0, null) is false, while (5.0, 3.0) is true.
            Operator.Greater -> if (checkValue != null && setpointValue != null) (checkValue > setpointValue) else false
            Operator.Lesser -> if (checkValue != null && setpointValue != null) (checkValue < setpointValue) else false
            Operator.GreaterEqual -> if (checkValue != null && setpointValue != null) (checkValue >= setpointValue) else false
            Operator.LesserEqual -> if (checkValue != null && setpointValue != null) (checkValue <= setpointValue) else false
            Operator.Range -> checkValue == setpointValue
        }
}
