/*
 * Sorts orders alphabetically, ignoring case, by the location of the first device in each order
 * that has one. Orders where no device has a location sort after all others.
 */
package de.norlerex.dev.wfc.comparators;

import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.model.Order;

import java.util.Comparator;

/**
 * Comparator, der die Auftragsliste nach den Ablese-Orten sortiert.
 */
public class ComparatorDeviceLocationAsc implements Comparator<Order> {

    @Override
    public int compare(Order ord1, Order ord2) {
        String val1 = null;
        String val2 = null;

        // Only the first non-null location is used; later devices are ignored.
        for (Device device : ord1.getDevices()) {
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

        // A present location sorts before a missing one, and two orders without a location tie.
        if (val1 != null) {
            if (val2 != null) {
                return val1.compareToIgnoreCase(val2);
            } else {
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
