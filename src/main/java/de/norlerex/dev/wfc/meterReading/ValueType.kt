/*
 * Nine constants; UNKNOWN is fourth, so ordinals depend on this order.
 */
package de.norlerex.dev.wfc.meterReading

enum class ValueType {
    KILLOWATT_HOUR,
    KILLOWATT,
    WATT,
    UNKNOWN,
    KVARH,
    KVAH,
    KVAR,
    KVA,
    HZ
}
