/*
 * Immutable record that links an order number to a calendar event id and a hash code. toString and
 * the one-argument constructor convert it to and from one preference string.
 */
package de.norlerex.dev.wfc.model;

import androidx.annotation.NonNull;

/**
 * A calendar event created for an order, kept in the shared preferences as "orderNo;eventId;hashCode". The hash code
 * of the order tells whether the event must be renewed.
 */
public class CalendarEventPreferenceHelper {

    private static final String SEPARATOR = ";";

    private final String orderNo;
    private final long eventId;
    private final int hashCode;

    public CalendarEventPreferenceHelper(String orderNo, long eventId, int hashCode) {
        this.orderNo = orderNo;
        this.eventId = eventId;
        this.hashCode = hashCode;
    }

    /**
     * Reads an entry written by {@link #toString()}. The order number is everything before the last two separators.
     */
    public CalendarEventPreferenceHelper(String preferenceEntry) {
        // Parsing from the right lets the order number itself contain separators. For example,
        // "A;B;12;34" gives order "A;B", event 12 and hash 34.
        int lastSeparator = preferenceEntry.lastIndexOf(SEPARATOR);
        int middleSeparator = preferenceEntry.lastIndexOf(SEPARATOR, lastSeparator - 1);
        // With fewer than two separators, a substring index is -1 and substring throws. A
        // non-numeric id or hash throws NumberFormatException.
        this.orderNo = preferenceEntry.substring(0, middleSeparator);
        this.eventId = Long.parseLong(preferenceEntry.substring(middleSeparator + 1, lastSeparator));
        this.hashCode = Integer.parseInt(preferenceEntry.substring(lastSeparator + 1));
    }

    public String getOrderNo() {
        return orderNo;
    }

    public long getEventId() {
        return eventId;
    }

    public int getHashCode() {
        return hashCode;
    }

    @NonNull
    @Override
    public String toString() {
        return orderNo + SEPARATOR + eventId + SEPARATOR + hashCode;
    }
}
