/*
 * Shows a dialog listing orders, with one tappable row per order labelled with its number, using
 * the context held by AppService rather than one passed in. Each row's tap goes to a
 * MarkerListOnClickListerner built with that order and this dialog. Cancelling the dialog clears
 * the selected order on the shared order adapter.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.listeners.onclick.MarkerListOnClickListerner;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.List;

public class OrderSelectionDialog implements DialogInterface.OnCancelListener {

    private final AlertDialog alertDialog;

    public OrderSelectionDialog(final List<Order> orders) {
        final Context context = AppService.getInstance().getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_order_selection, null);
        builder.setView(view);
        builder.setTitle(R.string.orders_at_position);
        builder.setOnCancelListener(this);
        // Created before the rows are built so each row's listener can be handed the finished
        // dialog.
        alertDialog = builder.create();
        final LinearLayout orderList = view.findViewById(R.id.order_list);
        // Rows follow the list order; an empty list leaves only the title.
        for (final Order order : orders) {
            final View innerView = inflater.inflate(R.layout.list_item_simple_order_selection, null);
            final TextView orderLabel = innerView.findViewById(R.id.order_label);
            orderLabel.setText(order.getNo());
            innerView.setOnClickListener(new MarkerListOnClickListerner(order, alertDialog));
            orderList.addView(innerView);
        }
    }

    public void show() {
        alertDialog.show();
    }

    /**
     * Android calls this on cancel, such as a back or outside tap, but not on a dismiss() made in
     * code, so only a cancel clears the selection.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        OrderService.getInstance().getOrderAdapter().setSelectedOrder(null);
    }
}
