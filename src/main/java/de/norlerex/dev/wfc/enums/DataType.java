/*
 * Value types a field can hold: text, numbers, flags or an option.
 */
package de.norlerex.dev.wfc.enums;

public enum DataType {
    STRING, DOUBLE, BOOLEAN, LONG, OPTION;
}
