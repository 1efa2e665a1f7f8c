/*
 * Pairs a separator-joined group key with the elements that share it.
 */
package de.norlerex.dev.wfc.model.grouping;

import java.util.List;

public class Group<T> {
    public String key;
    public List<T> orders;
}
