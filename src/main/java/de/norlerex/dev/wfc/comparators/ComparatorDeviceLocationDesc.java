/*
 * Sorts orders in reverse alphabetical order, ignoring case, by the first non-null device location
 * in each order. Only the text comparison is reversed, so orders without any location still sort
 * last, as in the ascending variant.
 */
package de.norlerex.dev.wfc.comparators;

import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.model.Order;

import java.util.Comparator;

/**
 * Comparator, der die Auftragsliste nach den Ablese-Orten absteigend sortiert.
 */


public class ComparatorDeviceLocationDesc implements Comparator<Order> {

    @Override
    public int compare(Order ord1, Order ord2) {
        String val1 = null;
        String val2 = null;

        for (Device device : ord1.getDevices() ) {
            if (device.getLocation() != null) {
                val1 = device.getLocation();
                break;
            }
        }

        for (Device device : ord2.getDevices()) {
            if (device.getLocation() != null) {
                val2 = device.getLocation();
                break;
            }
        }

        if (val1 != null) {
            if (val2 != null) {
                // Operands are swapped to reverse the order: with val1 "alpha" and val2 "Beta" the
                // result is positive, so the "Beta" order comes first.
                return val2.compareToIgnoreCase(val1);
            } else {
                // The null branches are not swapped, which keeps missing locations at the end.
                return -1;
            }
        } else {
            if (val2 != null) {
                return 1;
            }
            return 0;
        }
    }
}
