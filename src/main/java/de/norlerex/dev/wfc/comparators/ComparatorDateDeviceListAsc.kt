package de.norlerex.dev.wfc.comparators

import java.util.Date

class ComparatorDateDeviceListAsc : Comparator<Date> {
    override fun compare(p0: Date?, p1: Date?): Int {
        // A null date on either side is replaced by one millisecond before the epoch,
        // so a non-null date sorts after it.
        return if (p0 != null) {
            p0.compareTo(p1 ?: Date(-1))
        } else {
            Date(-1).compareTo(p1 ?: Date(-1))
        }
    }
}
