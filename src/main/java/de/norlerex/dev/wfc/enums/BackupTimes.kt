/*
 * Fixed backup retention periods in days, shown as German display text.
 */
package de.norlerex.dev.wfc.enums

enum class BackupTimes(val days: Int) {

    DAYS_7(7),
    DAYS_14(14),
    DAYS_30(30),
    DAYS_60(60),
    DAYS_90(90);

    override fun toString(): String {
        return "$days Tagen"
    }

}
