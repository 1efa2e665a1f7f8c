/*
 * Shows a plain list of orders with the same card layout as the done list but in the group color,
 * filled with whichever group is currently opened.
 */
package de.norlerex.dev.wfc.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.viewholders.NewOrderViewHolder;
import de.norlerex.dev.wfc.model.Order;

import java.util.List;

/**
 * Order adapter for group layout.
 * It is only dependent on its own list of orders it currently gets filled with.
 */
public class GroupOrderAdapter extends RecyclerView.Adapter<NewOrderViewHolder> {
    private final List<Order> orders;

    public GroupOrderAdapter(List<Order> orders) {
        // Keeps the caller's list itself rather than a copy, so updateDataSet also changes that
        // list.
        this.orders = orders;
    }

    public void updateDataSet(List<Order> newOrders) {
        // newOrders must not be this same list, since clear would empty it before addAll copies
        // from it.
        orders.clear();
        orders.addAll(newOrders);
        notifyDataSetChanged();
    }

    public void notifyItemChanged(Order order) {
        // getItemPosition returns -1 for an order that is not in this list.
        notifyItemChanged(getItemPosition(order));
    }

    public int getItemPosition(Order order) {
        return orders.indexOf(order);
    }

    @Override
    public NewOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SwipeLayout v = (SwipeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.new_order_overview_item, parent, false);
        return new NewOrderViewHolder(v, v.getContext(), R.color.card_expanded_group, false);
    }

    @Override
    public void onBindViewHolder(NewOrderViewHolder holder, int position) {
        holder.bind(orders.get(position));
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }
}
