/*
 * One method that receives a single changed Order argument.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.Order;

public interface OrderDataChangedCallback {

    void onOrderDataChanged(Order changedOrder);

}
