/*
 * Holds its own sorted list of orders, shown as swipeable cards, and tracks one selected order.
 * The list changes through addOrder, addOrders, removeOrder, clear and deleteAll. Each of these
 * redraws the RecyclerView and then reports a list to the OrderDataSetChangedCallback listeners.
 * setSelectedOrder and notifyItemChanged(Order) feed the selection and per-order listeners.
 * Listeners sit in three lists filled through the register methods and are called synchronously in
 * registration order.
 */
package de.norlerex.dev.wfc.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import de.norlerex.R;
import de.norlerex.dev.wfc.comparators.ComparatorDeviceDateDesc;
import de.norlerex.dev.wfc.enums.SyncState;
import de.norlerex.dev.wfc.gui.viewholders.NewOrderViewHolder;
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSetChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;
import de.norlerex.dev.wfc.services.OrderDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DoneOrderAdapter extends RecyclerView.Adapter<NewOrderViewHolder> {
    /**
     * May be null, and position lookups for it give -1 when it is not in orders.
     */
    private Order selectedOrder;
    private List<Order> orders;

    private List<OrderSelectionCallback> orderSelectionCallbacks;
    private List<OrderDataSetChangedCallback> orderDataSetChangedCallbacks;
    private List<OrderDataChangedCallback> orderDataChangedCallbacks;

    public DoneOrderAdapter(List<Order> orders) {
        init(orders);
    }

    @Override
    public NewOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SwipeLayout v = (SwipeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.new_order_overview_item, parent, false);
        // The final true and the grey expanded color differ from GroupOrderAdapter, which passes
        // false and its group color for the same layout.
        return new NewOrderViewHolder(v, v.getContext(), R.color.card_expanded_grey, true);
    }

    @Override
    public void onBindViewHolder(final NewOrderViewHolder holder, final int position) {
        holder.bind(orders.get(position));
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public void addOrder(Order newOrder) {
        // contains uses Order equality, so an equal order already in the list is neither added nor
        // reported again.
        if (orders.contains(newOrder))
            return;

        orders.add(newOrder);
        sort();
        notifyDataSetChanged();
        notifyOrderDataSetChangedCallbacks(orders);
    }

    public void addOrders(List<Order> newOrders) {
        // Unlike addOrder there is no duplicate check, and the callbacks receive only the added
        // orders rather than the whole list.
        orders.addAll(newOrders);
        sort();
        notifyDataSetChanged();
        notifyOrderDataSetChangedCallbacks(newOrders);
    }

    public void sort() {
        // Sorts in place, which changes row positions, so every caller follows it with
        // notifyDataSetChanged.
        orders.sort(new ComparatorDeviceDateDesc());
    }

    public void registerOrderSelectionCallback(OrderSelectionCallback orderSelectionCallback) {
        orderSelectionCallbacks.add(orderSelectionCallback);
    }

    public void registerOrderDataSetChangedCallback(OrderDataSetChangedCallback orderDataSetChangedCallback) {
        orderDataSetChangedCallbacks.add(orderDataSetChangedCallback);
    }

    public void registerOrderDataChangedCallback(OrderDataChangedCallback orderDataSetChangedCallback) {
        orderDataChangedCallbacks.add(orderDataSetChangedCallback);
    }

    public void removeOrderDataSetChangedCallback(OrderDataSetChangedCallback orderDataSetChangedCallback) {
        // removeAll with a singleton set drops every registration of that callback, while
        // removeOrderSelectionCallback below drops only the first.
        orderDataSetChangedCallbacks.removeAll(Collections.singleton(orderDataSetChangedCallback));
    }

    public void removeOrderSelectionCallback(OrderSelectionCallback orderSelectionCallback) {
        orderSelectionCallbacks.remove(orderSelectionCallback);
    }

    public void setSelectedOrder(Order order) {
        // The old position has to be read before selectedOrder is overwritten, otherwise the new
        // order's position would be looked up.
        int oldPosition = getItemPosition(selectedOrder);
        selectedOrder = order;
        // The int overload only redraws the old row. The Order overload on the next line also
        // tells the OrderDataChangedCallback listeners about the new selection.
        notifyItemChanged(oldPosition);
        notifyItemChanged(order);
        notifyOrderSelectionCallbacks();
    }

    public void removeOrder(Order order) {
        remove(order);
        notifyOrderDataSetChangedCallbacks(orders);
        // Clearing the selection after removal makes the selection listeners receive null instead
        // of an order that is no longer listed.
        if (selectedOrder != null && selectedOrder.equals(order)) {
            setSelectedOrder(null);
        }
    }

    private void remove(Order order) {
        // The position is taken before removal because indexOf would return -1 afterwards.
        final int itemPosition = getItemPosition(order);
        orders.remove(order);

        // An order that is not in the list causes no RecyclerView update here.
        if (itemPosition != -1) {
            notifyItemRemoved(itemPosition);
            notifyDataSetChanged();
            notifyOrderDataSetChangedCallbacks(orders);
        }
    }

    private void notifyOrderSelectionCallbacks() {
        for (OrderSelectionCallback c : orderSelectionCallbacks) {
            c.onOrderSelectionChanged(selectedOrder);
        }
    }

    private void notifyOrderDataSetChangedCallbacks(List<Order> orders) {
        for (OrderDataSetChangedCallback c : orderDataSetChangedCallbacks) {
            c.onOrderDataSetChanged(orders);
        }
    }

    private void notifyOrderDataChangedCallbacks(Order order) {
        for (OrderDataChangedCallback c : orderDataChangedCallbacks) {
            c.onOrderDataChanged(order);
        }
    }

    public Order getSelectedOrder() {
        return selectedOrder;
    }

    public int getItemPosition(Order order) {
        return orders.indexOf(order);
    }

    public void notifyItemChanged(Order order) {
        notifyItemChanged(getItemPosition(order));
        notifyOrderDataChangedCallbacks(order);
    }

    public List<Order> getOrders() {
        // Returns the live list, so callers that change it bypass sorting and every notification.
        return orders;
    }

    public List<Order> getSyncFailedOrders() {
        List<Order> filtered = new ArrayList<>();
        for (Order order : orders) {
            // Either failure state counts, and all other states are left out.
            if (order.getSyncState() == SyncState.ORDER_DATA_SYNC_FAILED || order.getSyncState() == SyncState.IMAGE_DATA_SYNC_FAILED) {
                filtered.add(order);
            }
        }
        return filtered;
    }

    private void init(List<Order> orders) {
        orderSelectionCallbacks = new ArrayList<>();
        orderDataSetChangedCallbacks = new ArrayList<>();

        // Copies the given elements into a list the adapter owns, so later add or remove calls do
        // not change the caller's list.
        this.orders = new ArrayList<>();
        this.orders.addAll(orders);

        this.orderDataChangedCallbacks = new ArrayList<>();
    }

    public void clear() {
        orders.clear();
        // Like removeOrder, this notifies the RecyclerView itself.
        notifyDataSetChanged();
        // The selection is cleared before the selection listeners run, so they receive null.
        selectedOrder = null;
        notifyOrderDataSetChangedCallbacks(orders);
        notifyOrderSelectionCallbacks();
    }

    public void deleteAll() {
        // Nothing changes until the user confirms in the dialog.
        MessageServiceV2Kt.showDialog(this, AppService.getInstance().getActivty(), R.string.delete_order, R.string.delete_done_orders, R.string.yes, R.string.no, new DialogTwoButtonsCallback() {
            @Override
            public void successDialogCallback() {
                // only delete orders whose sync state is DISABLED, keep all others
                List<Order> notDeletableOrders = new ArrayList<>();
                for (Order order : orders) {
                    if (order.getSyncState() == SyncState.DISABLED) {
                        OrderDataService.INSTANCE.delete(order);
                    } else {
                        notDeletableOrders.add(order);
                    }
                }
                // The list is rebuilt after the loop rather than shrunk inside the for-each, which
                // would throw ConcurrentModificationException.
                orders.clear();
                orders.addAll(notDeletableOrders);
                notifyDataSetChanged();
                notifyOrderDataSetChangedCallbacks(orders);
            }

            @Override
            public void errorDialogCallback() {
            }
        });
    }
}
