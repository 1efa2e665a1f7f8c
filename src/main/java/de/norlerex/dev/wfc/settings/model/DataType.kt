/*
 * Names four value kinds, each tied to a fixed integer id.
 */
package de.norlerex.dev.wfc.settings.model

enum class DataType(
    val id: Int
){
    String(0),
    Number(1),
    Boolean(2),
    Datetime(3)
}
