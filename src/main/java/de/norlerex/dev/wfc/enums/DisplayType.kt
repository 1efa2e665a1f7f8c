/*
 * Field display kinds; Gson maps them from the strings "0" to "5", not from the constant names.
 */
package de.norlerex.dev.wfc.enums

import com.google.gson.annotations.SerializedName

enum class DisplayType {

    @SerializedName("0")
    STRING,
    @SerializedName("1")
    NUMBER,
    @SerializedName("2")
    OPTIONS_FIELD,
    @SerializedName("3")
    CALENDAR,
    @SerializedName("4")
    IMAGE,
    @SerializedName("5")
    LIST

}
