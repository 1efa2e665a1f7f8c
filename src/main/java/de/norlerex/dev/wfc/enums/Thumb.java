package de.norlerex.dev.wfc.enums;

/**
 * Two types of thumbs which a user can drag.
 * MIN means the thumb for minimum value, MAX means for maximum.
 */
public enum Thumb {
    MIN, MAX
}
