/*
 * Groups a branch id with a mutable list of ObisTransformation assignments, changeable in place.
 */
package de.norlerex.dev.wfc.settings.model

data class ObisConfig(val branchId: Int, val assignments: MutableList<ObisTransformation>)
