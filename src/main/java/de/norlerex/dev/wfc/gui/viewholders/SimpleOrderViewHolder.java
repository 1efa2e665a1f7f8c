/*
 * Binds one search result row. It builds a title from the order number and type, a consumer
 * address over up to two lines, and the matched term or terms, and hides each text view that would
 * stay empty. Tapping the row first marks the order in the shared OrderAdapter held by
 * OrderService, then notifies the callback given at construction.
 */
package de.norlerex.dev.wfc.gui.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.gui.dialogs.SearchInfoDialog;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.model.Address;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SearchFlags;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.List;

/**
 * One search result: order number and type, consumer and address, and the search term. Tapping the row selects the
 * order in the order list and reports it to the callback; the info button shows where the search
 * terms were found.
 */
public class SimpleOrderViewHolder extends RecyclerView.ViewHolder {

    private final OrderSelectionCallback orderSelectionCallback;
    private final TextView tvOrderNo;
    private final TextView tvAddress;
    private final TextView tvHit;
    private final View btnInfo;

    public SimpleOrderViewHolder(@NonNull View itemView, OrderSelectionCallback orderSelectionCallback) {
        super(itemView);
        this.orderSelectionCallback = orderSelectionCallback;
        this.tvOrderNo = itemView.findViewById(R.id.tv_search_order_no);
        this.tvAddress = itemView.findViewById(R.id.tv_search_order_address);
        this.tvHit = itemView.findViewById(R.id.tv_search_hit);
        this.btnInfo = itemView.findViewById(R.id.img_search_info);
    }

    /**
     * Shows the order. query or queries (one of them is set) and searchFlags are the search that
     * found it, passed on to the info dialog.
     */
    public void bind(Order order, String query, List<String> queries, SearchFlags searchFlags) {
        // For example, number "A1" with type value "Service" gives "A1 - Service". A missing type
        // or type value leaves only the number.
        String title = order.getNo();
        if (order.getType() != null && order.getType().getValue() != null) {
            title = title + " - " + order.getType().getValue();
        }
        tvOrderNo.setText(title);

        // Consumer and address of the consumer address, one per line.
        StringBuilder address = new StringBuilder();
        Address consumer = order.getAddressByType(AddressType.CONSUMER);
        // Without a consumer address the text stays empty and the view is hidden below.
        if (consumer != null) {
            address.append(consumer.getConsumerString().replace("null", "").trim());
            if (consumer.getLocation() != null) {
                // The line break is added only after a non-empty consumer part, so the address
                // never starts with a blank line.
                if (address.length() > 0) address.append("\n");
                address.append(consumer.getAddressString());
            }
        }
        // The text is trimmed first, so text made only of whitespace counts as empty and the view
        // collapses with GONE instead of leaving a blank gap.
        tvAddress.setText(address.toString().trim());
        tvAddress.setVisibility(tvAddress.getText().length() > 0 ? View.VISIBLE : View.GONE);

        // The search term(s) this order was found with.
        String hit = query != null ? query : (queries != null ? String.join(", ", queries) : "");
        // query takes precedence over queries. For example, queries ["pump", "valve"] shows "pump,
        // valve". When both are null the hit is empty and its view is hidden.
        tvHit.setText(hit);
        tvHit.setVisibility(hit.trim().isEmpty() ? View.GONE : View.VISIBLE);

        // Listeners are set on every bind because the holder is reused for other orders, and the
        // lambda captures the order of this bind.
        itemView.setOnClickListener(v -> {
            // The adapter is looked up at tap time; when none is registered, only the callback
            // runs.
            OrderAdapter orderAdapter = OrderService.getInstance().getOrderAdapter();
            if (orderAdapter != null) {
                orderAdapter.setSelectedOrder(order);
            }
            if (orderSelectionCallback != null) {
                orderSelectionCallback.onOrderSelectionChanged(order);
            }
        });

        // The dialog gets the same query, queries and flags that were bound, so it explains the
        // search that found this row.
        btnInfo.setOnClickListener(v -> new SearchInfoDialog(order, query, queries, searchFlags).show());
    }
}
