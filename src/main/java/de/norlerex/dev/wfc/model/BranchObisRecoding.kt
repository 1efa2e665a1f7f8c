/*
 * Pairs a branch with an OBIS code table; unmapped codes return null.
 */
package de.norlerex.dev.wfc.model

data class BranchObisRecoding(
    val branch: Branch, val obisTable: MutableMap<String, String> = HashMap()
) {
    fun getMappedObisCodeOrNull(obisCode: String): String? = obisTable[obisCode]
}
