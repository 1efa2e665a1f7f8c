/*
 * Four visibility states: overview only, expanded only, both, or neither.
 */
package de.norlerex.dev.wfc.other;

public enum ViewVisibilityStatus {
    VISIBLE_OVERVIEW, VISIBLE_EXPANDED, VISIBLE_BOTH, NOT_VISIBLE
}
