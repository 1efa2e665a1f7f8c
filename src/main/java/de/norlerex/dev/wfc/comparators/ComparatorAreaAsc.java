/*
 * Sorts orders ascending by reading district, then by reading sequence when the districts compare
 * equal. An order missing either value goes after one that has it, so incomplete entries collect
 * at the end of the sorted list.
 */
package de.norlerex.dev.wfc.comparators;

import de.norlerex.dev.wfc.model.Order;

import java.util.Comparator;

/**
 * Comparator, der die Auftragsliste nach dem Stadtgebiet und fortlaufender Ableser ID sortiert.
 */
public class ComparatorAreaAsc implements Comparator<Order> {

    @Override
    public int compare(Order ord1, Order ord2) {
        // A null district on one side puts that order last, and two null districts tie without
        // looking at the sequence.
        if (ord1.getReadingDistrict() == null) {
            if (ord2.getReadingDistrict() == null) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if (ord2.getReadingDistrict() == null) {
                return -1;
            }

            // The sequence is consulted only when the districts compare equal; any other district
            // comparison result is returned as it stands.
            int comp = ord1.getReadingDistrict().compareTo(ord2.getReadingDistrict());
            if (comp == 0) {
                // Same null rule one level down: the order without a sequence sorts after the
                // other, and two nulls tie.
                if (ord1.getReadingSequence() == null) {
                    if (ord2.getReadingSequence() == null) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    if (ord2.getReadingSequence() == null) {
                        return -1;
                    }

                    return ord1.getReadingSequence().compareTo(ord2.getReadingSequence());
                }
            } else {
                return comp;
            }
        }
    }
}
