/*
 * Selects the clicked order in the shared order adapter and closes the alert dialog that lists it.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.OrderService;

public class MarkerListOnClickListerner implements View.OnClickListener {

    private final Order order;
    private final AlertDialog alertDialog;

    public MarkerListOnClickListerner(Order order, AlertDialog alertDialog) {
        this.order = order;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        // Unlike the surface listeners, this always selects the order and never toggles a
        // selection off.
        OrderService.getInstance().getOrderAdapter().setSelectedOrder(order);
        alertDialog.dismiss();
    }
}
