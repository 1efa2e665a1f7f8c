/*
 * Sorts orders by reading district and then reading sequence, both descending. It compares ord2
 * against ord1, but the null branches still return -1 when only ord1 has a value. Orders lacking a
 * district or sequence therefore stay at the end of the list, just as in ascending order, and do
 * not move to the front.
 */
package de.norlerex.dev.wfc.comparators;

import de.norlerex.dev.wfc.model.Order;

import java.util.Comparator;

/**
 * Comparator, der die Auftragsliste nach dem Stadtgebiet und fortlaufender Ableser ID absteigend sortiert.
 */
public class ComparatorAreaDesc implements Comparator<Order> {

    @Override
    public int compare(Order ord1, Order ord2) {
        // Null checks look at ord2 first; returning -1 when only ord2 lacks a district keeps ord1
        // ahead of it.
        if (ord2.getReadingDistrict() == null) {
            if (ord1.getReadingDistrict() == null) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (ord1.getReadingDistrict() == null) {
                return 1;
            }

            // Swapping the operands reverses the natural district order, and the sequence still
            // only breaks ties between equal districts.
            int comp = ord2.getReadingDistrict().compareTo(ord1.getReadingDistrict());
            if (comp == 0) {
                if (ord2.getReadingSequence() == null) {
                    if (ord1.getReadingSequence() == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    if (ord1.getReadingSequence() == null) {
                        return 1;
                    }

                    return ord2.getReadingSequence().compareTo(ord1.getReadingSequence());
                }
            } else {
                return comp;
            }
        }
    }
}
