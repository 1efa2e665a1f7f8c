/*
 * Two methods: one takes a position and an Order, and the other takes only a position.
 */
package de.norlerex.dev.wfc.interfaces.other;

import de.norlerex.dev.wfc.model.Order;

public interface ExpandableView {

    void expand(int position, Order entry);

    void collapse(int position);

}
