/*
 * One method that hands the implementer a single selected Order.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.Order;

public interface OrderSelectionCallback {

    void onOrderSelectionChanged(Order selectedEntry);

}
