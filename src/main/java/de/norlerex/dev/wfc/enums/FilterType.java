/*
 * Tags each order filter with the criterion it tests, one value per kind.
 */
package de.norlerex.dev.wfc.enums;

public enum FilterType {
    RADIUS, DATE, CITY, STREET, STREET_NUMBER, ZIP_CODE, BRANCH, TYPE, COLOR, INSTALL_DATE
}
