/*
 * Mutable checklist position whose properties all start as null, so callers must treat unset flags
 * apart from false. typeIsBefund compares case-insensitively and returns false for a null type.
 */
package de.norlerex.dev.wfc.model.maintenance

/**
 * One position of a dynamic checklist. Not a data class: elements are map keys by identity,
 * so two positions with equal content stay separate rows.
 */
class Element {
    var position: Int? = null
    var description: String? = null
    var type: String? = null
    var required: Boolean? = null
    var checked: Boolean? = null
    var faultOccured: Boolean? = null
    var faultRemoved: Boolean? = null
    var effect: Int? = null

    /**
     * Only findings (type "Befund") can carry a fault.
     */
    fun typeIsBefund(): Boolean = type.equals("Befund", ignoreCase = true)
}
