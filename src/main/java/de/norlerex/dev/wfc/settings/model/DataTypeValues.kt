/*
 * Holds one typed list of values per subclass; numbers are Double, and TypeEmpty is a single
 * object carrying no list.
 */
package de.norlerex.dev.wfc.settings.model

sealed class DataTypeValues {
    data object TypeEmpty : DataTypeValues()
    data class TypeBoolean(val values: List<kotlin.Boolean>) : DataTypeValues()
    data class TypeString(val values: List<kotlin.String>) : DataTypeValues()
    data class TypeNumber(val values: List<Double>) : DataTypeValues()
    data class TypeDate(val values: List<java.util.Date>) : DataTypeValues()
}
