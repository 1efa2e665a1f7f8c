/*
 * Selectable visual styles for the map display.
 */
package de.norlerex.dev.wfc.enums;

public enum MapStyle {
    NORMAL, NIGHT, AUBERGINE, RETRO, CYBER, COLOR
}
