/*
 * Sorts orders newest first by the date of the first device in each order that has a date. Orders
 * with no dated device count as time 0 and sort after orders with any later date.
 */
package de.norlerex.dev.wfc.comparators;

import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.model.Order;

import java.util.Comparator;

/**
 * Comparator, der die Auftragsliste nach dem Ablesedatum der Geräte absteigend sortiert.
 */
public class ComparatorDeviceDateDesc implements Comparator<Order> {

    @Override
    public int compare(Order ord1, Order ord2) {
        long val1 = 0L;
        long val2 = 0L;

        // The scan stops at the first device with a date; later devices in the list never affect
        // the order.
        for (Device device : ord1.getDevices()) {
            if (device.getDate() != null) {
                val1 = device.getDate().getTimeInMillis();
                break;
            }
        }

        for (Device device : ord2.getDevices()) {
            if (device.getDate() != null) {
                val2 = device.getDate().getTimeInMillis();
                break;
            }
        }

        // ord2 minus ord1 gives descending order, and dividing by 1000 compares whole seconds. For
        // example, 5000 ms against 2000 ms gives (2000-5000)/1000 = -3, so the 5000 ms order comes
        // first, while a gap under one second gives 0.
        return (int) ((val2 - val1) / 1000);
    }
}
