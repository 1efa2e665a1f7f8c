/*
 * Sort keys for orders, each in ascending and descending form except COLOR, which has only one.
 */
package de.norlerex.dev.wfc.enums;

public enum ComparatorType {
    DATE_ASC, DATE_DESC, STREET_ASC, STREET_DESC, AREA_ASC, AREA_DESC, DEVICE_LOCATION_ASC, DEVICE_LOCATION_DESC, COLOR, READING_GROUP_ASC, READING_GROUP_DESC, DISTRICT_ASC, DISTRICT_DESC
}
