package de.norlerex.dev.wfc.comparators

import java.util.Date

class ComparatorDateDeviceListAsc : Comparator<Date> {
    override fun compare(p0: Date?, p1: Date?): Int {
        // A null first date reports equal to anything; a null second date is replaced by one
        // millisecond before the epoch, so a non-null first date sorts after it.
        return if (p0 != null) {
            p0.compareTo(p1 ?: Date(-1))
        } else {
            0
        }
    }
}
