/*
 * Wraps a catalog element with branch-type checks on its id and a short label built from its
 * value.
 */
package de.norlerex.dev.wfc.model

/**
 * Catalog element for a supply branch with convenience checks for the branch type.
 *
 * @see de.norlerex.dev.wfc.model.CatalogElement
 */
class Branch(element: Element) : CatalogElement(element) {
    /**
     * Each is* check compares id to one fixed number from 1 to 6 and is false when id is null.
     */
    fun isElectric(): Boolean = id != null && id == 1
    fun isGas(): Boolean = id != null && id == 2
    fun isWater(): Boolean = id != null && id == 3
    fun isWarmth(): Boolean = id != null && id == 4
    fun isTelecommunication(): Boolean = id != null && id == 5
    fun isDirtyWater(): Boolean = id != null && id == 6
    fun getShortTypeName(): String {
        val typeName = value
        // For example, "wärme" gives "Wä " and "Gas" gives "G ".
        return when {
            typeName.equals("Wärme", ignoreCase = true) -> "Wä "
            typeName.equals("Schmutzwasser", ignoreCase = true) -> "SW "
            // A null value throws here, because both equals checks above return false for null.
            typeName!!.isBlank() -> ""
            else -> {
                val first = typeName.substring(0, 1).uppercase()
                "$first "
            }
        }
    }
}
