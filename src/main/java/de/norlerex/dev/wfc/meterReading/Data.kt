/*
 * Holds an optional Obis code with a value and raw string; equality and hashing both use all three
 * fields, so equal objects hash alike.
 */
package de.norlerex.dev.wfc.meterReading

data class Data(val obisCode: Obis?, val value: String, val raw: String) {

    override fun equals(other: Any?): Boolean {
        if (other !is Data) return false
        return obisCode == other.obisCode && value == other.value && raw == other.raw
    }

    override fun hashCode(): Int {
        // A null obisCode contributes 0 to the hash.
        var result = obisCode?.hashCode() ?: 0
        result = 31 * result + value.hashCode()
        result = 31 * result + raw.hashCode()
        return result
    }
}
