/*
 * Holds work orders for a RecyclerView list in two lists: unfilteredOrders, the set narrowed by
 * the order filter chosen in settings, and filteredOrders, what the list shows after the user's
 * Filter objects and the chosen sort. updateDataSet is the main entry point. It refills
 * unfilteredOrders, runs filter() or a plain copy, then sort(), then notifies RecyclerView and the
 * listeners. The selected order, the active filters and the comparator type are shared state that
 * these steps read. Listeners added through the register methods hear about selection, data-set,
 * single-order and filter changes.
 */
package de.norlerex.dev.wfc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import de.norlerex.R;
import de.norlerex.dev.wfc.comparators.ComparatorAreaAsc;
import de.norlerex.dev.wfc.comparators.ComparatorAreaDesc;
import de.norlerex.dev.wfc.comparators.ComparatorDate;
import de.norlerex.dev.wfc.comparators.ComparatorDeviceLocationAsc;
import de.norlerex.dev.wfc.comparators.ComparatorDeviceLocationDesc;
import de.norlerex.dev.wfc.comparators.ComparatorDistrict;
import de.norlerex.dev.wfc.comparators.ComparatorReadingGroup;
import de.norlerex.dev.wfc.comparators.ComparatorStreet;
import de.norlerex.dev.wfc.comparators.SortMode;
import de.norlerex.dev.wfc.enums.ComparatorType;
import de.norlerex.dev.wfc.enums.SyncState;
import de.norlerex.dev.wfc.filters.Filter;
import de.norlerex.dev.wfc.filters.FilterSuggestions;
import de.norlerex.dev.wfc.gui.viewholders.NewOrderViewHolder;
import de.norlerex.dev.wfc.interfaces.callbacks.FilterChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSetChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.managers.SharedPrefsSettings;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.other.Colors;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.SettingsService;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<NewOrderViewHolder> {

    /**
     * Comparators are built once in initComparators and reused by sort(); the reading-group and
     * colour orderings are instead created on each sort call.
     */
    private ComparatorAreaAsc comparatorAreaAsc;
    private ComparatorAreaDesc comparatorAreaDesc;
    private ComparatorDate comparatorDateAsc;
    private ComparatorDate comparatorDateDesc;
    private ComparatorDeviceLocationAsc comparatorDeviceLocationAsc;
    private ComparatorDeviceLocationDesc comparatorDeviceLocationDesc;
    private ComparatorStreet comparatorStreetAsc;
    private ComparatorStreet comparatorStreetDesc;
    private ComparatorDistrict comparatorDistrictAsc;
    private ComparatorDistrict comparatorDistrictDesc;

    /**
     * Orders left after the settings-level order filter. filter() copies from this list, and
     * getItemById, getSyncFailedOrders and getFilterSuggestions read it.
     */
    private List<Order> unfilteredOrders;
    /**
     * Rows shown by the adapter, in display order; every position handed to a RecyclerView
     * notification is an index into this list.
     */
    private List<Order> filteredOrders;

    private List<OrderDataChangedCallback> orderDataChangedCallbacks;
    /**
     * Survives data updates through an id lookup in updateDataSet, and is set to null once it
     * drops out of the filtered list.
     */
    @Nullable
    private Order selectedOrder;
    private List<OrderSelectionCallback> orderSelectionCallbacks;
    private List<OrderDataSetChangedCallback> orderDataSetChangedCallbacks;
    private List<FilterChangedCallback> filterChangedCallbacks;

    private ComparatorType comparatorType;

    private List<Filter> filters;

    public OrderAdapter(Context context, List<Order> orders) {
        init(context, orders);
    }

    @Override
    public NewOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SwipeLayout view =
                (SwipeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_order_overview_item, parent, false);
        return new NewOrderViewHolder(view, view.getContext(), R.color.card_expanded_grey, false);
    }

    @Override
    public void onBindViewHolder(NewOrderViewHolder holder, int position) {
        holder.bind(filteredOrders.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredOrders.size();
    }

    /**
     * Rebuilds both lists from a fresh order set. Example: with the setting at TODAY and 10 orders
     * of which 3 match, unfilteredOrders holds those 3, active filters may cut them further, and
     * the data-set callbacks still receive all 3.
     */
    public void updateDataSet(List<Order> orders) {
        ArrayList<Order> dataSetByOrderFilter = new ArrayList<>();

        // A setting value that no case handles leaves the list empty, so the adapter then shows
        // nothing.
        switch (SettingsService.INSTANCE.getSettings().getSelectedOrderFilter()) {
            case ALL: {
                dataSetByOrderFilter.addAll(orders);
                break;
            }
            case TODAY: {
                dataSetByOrderFilter.addAll(OrderAdapterHelperKt.filterToday(orders));
                break;
            }
            case ASSUMED: {
                dataSetByOrderFilter.addAll(OrderAdapterHelperKt.filterAssumed(orders));
                break;
            }
            case POOL: {
                dataSetByOrderFilter.addAll(OrderAdapterHelperKt.filterPool(orders));
                break;
            }
        }


        unfilteredOrders.clear();
        unfilteredOrders.addAll(dataSetByOrderFilter);

        // filter() already ends with sort(); the plain-copy branch relies on the sort() call
        // below.
        if (filters.size() > 0) {
            filter();
        } else {
            filteredOrders.clear();
            filteredOrders.addAll(unfilteredOrders);
        }

        sort();

        notifyDataSetChanged();
        // Callbacks get the settings-filtered set, not the user-filtered rows, unlike setFilters,
        // removeFilters and setComparatorType, which pass filteredOrders.
        notifyOrderDataSetChangedCallbacks(dataSetByOrderFilter);

        // Re-resolves the selection by id against the new filtered list, so it points at the fresh
        // Order instance, or becomes null if that order is gone; this also redraws the old and new
        // rows.
        if (getSelectedOrder() != null) {
            setSelectedOrder(getItemByIdFromFilteredList(selectedOrder.getId()));
        }
    }

    /**
     * Recomputes the visible rows from unfilteredOrders, handing the same list to each Filter in
     * turn to change in place. It does not notify RecyclerView itself; callers do.
     */
    public void filter() {
        filteredOrders.clear();
        filteredOrders.addAll(unfilteredOrders);

        for (Filter filter : filters) {
            filter.filter(filteredOrders);
        }

        // contains(null) is false, so with no selection this branch runs as well and the selection
        // callbacks are told null again.
        if (!filteredListContains(selectedOrder)) {
            selectedOrder = null;
            notifyOrderSelectionCallbacks();
        }

        notifyFilterChangedCallbacks();

        sort();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not affect the adapter.
     */
    public void setFilters(List<Filter> filters) {
        this.filters.clear();
        this.filters.addAll(filters);
        filter();
        notifyDataSetChanged();
        notifyOrderDataSetChangedCallbacks(filteredOrders);
    }

    public void removeFilters() {
        filters.clear();
        filter();
        notifyDataSetChanged();
        notifyOrderDataSetChangedCallbacks(filteredOrders);
    }

    /**
     * Sorts filteredOrders in place by comparatorType; DATE_ASC and any type without its own case
     * fall through to the ascending date comparator.
     */
    public void sort() {
        try {
            switch (this.comparatorType) {
                case DATE_DESC:
                    filteredOrders.sort(comparatorDateDesc);
                    break;
                case DISTRICT_DESC:
                    filteredOrders.sort(comparatorDistrictDesc);
                    break;
                case DISTRICT_ASC:
                    filteredOrders.sort(comparatorDistrictAsc);
                    break;
                case STREET_ASC:
                    filteredOrders.sort(comparatorStreetAsc);
                    break;
                case STREET_DESC:
                    filteredOrders.sort(comparatorStreetDesc);
                    break;
                case AREA_DESC:
                    filteredOrders.sort(comparatorAreaDesc);
                    break;
                case DEVICE_LOCATION_ASC:
                    filteredOrders.sort(comparatorDeviceLocationAsc);
                    break;
                case DEVICE_LOCATION_DESC:
                    filteredOrders.sort(comparatorDeviceLocationDesc);
                    break;
                // Orders by the priority of the Colors entry that matches each order's colour int,
                // lowest priority value first.
                case COLOR:
                    filteredOrders.sort((o1, o2) ->
                            Integer.compare(
                                    Colors.getColorByColorInt(o1.getHexColorAsInt()).getPrio(),
                                    Colors.getColorByColorInt(o2.getHexColorAsInt()).getPrio()
                            )
                    );
                    break;
                case READING_GROUP_ASC:
                    filteredOrders.sort(new ComparatorReadingGroup(true));
                    break;
                case READING_GROUP_DESC:
                    filteredOrders.sort(new ComparatorReadingGroup(false));
                    break;
                case AREA_ASC:
                    filteredOrders.sort(comparatorAreaAsc);
                    break;
                case DATE_ASC:
                default:
                    filteredOrders.sort(comparatorDateAsc);
                    break;
            }
        } catch (Exception e) {
            WfcApplicationKt.errorLogJava(this, "Fehler beim Sortieren mit Comparator: " + this.comparatorType, e);
            throw e;
        }
    }

    public void setComparatorType(ComparatorType comparatorType) {
        this.comparatorType = comparatorType;
        sort();
        notifyDataSetChanged();
        notifyOrderDataSetChangedCallbacks(filteredOrders);
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter what the adapter shows
     * without any notification.
     */
    public List<Order> getFilteredOrders() {
        return filteredOrders;
    }

    public void registerOrderSelectionCallback(OrderSelectionCallback orderSelectionCallback) {
        orderSelectionCallbacks.add(orderSelectionCallback);
    }

    public void registerOrderDataSetChangedCallback(OrderDataSetChangedCallback orderDataSetChangedCallback) {
        orderDataSetChangedCallbacks.add(orderDataSetChangedCallback);
    }

    public void registerOrderDataChangedCallback(OrderDataChangedCallback orderDataChangedCallback) {
        orderDataChangedCallbacks.add(orderDataChangedCallback);
    }

    public void registerFilterChangedCallback(FilterChangedCallback filterChangedCallback) {
        filterChangedCallbacks.add(filterChangedCallback);
    }

    public void removeOrderDataSetChangedCallback(OrderDataSetChangedCallback callback) {
        this.orderDataSetChangedCallbacks.remove(callback);
    }

    public void removeOrderSelectionCallback(OrderSelectionCallback callback) {
        this.orderSelectionCallbacks.remove(callback);
    }

    /**
     * oldPos must be read before selectedOrder changes so the previously selected row can be
     * redrawn. A position is -1 when the order is not in filteredOrders. The Order overload also
     * fires the data-changed callbacks, passing null when o is null.
     */
    public void setSelectedOrder(@Nullable Order o) {
        int oldPos = getItemPosition(selectedOrder);
        selectedOrder = o;
        notifyItemChanged(oldPos);
        notifyItemChanged(o);
        notifyOrderSelectionCallbacks();
    }

    /**
     * The selection is cleared only after removal, so setSelectedOrder finds no row for it and the
     * data-changed callbacks receive null.
     */
    public void removeOrder(Order order) {
        remove(order);
        notifyOrderDataSetChangedCallbacks(filteredOrders);

        if (selectedOrder != null && selectedOrder.equals(order)) {
            setSelectedOrder(null);
        }
    }

    private void remove(Order order) {
        // The position is taken before removal because indexOf returns -1 afterwards. An order
        // that was filtered out is removed from unfilteredOrders without any RecyclerView
        // notification.
        int pos = getItemPosition(order);
        unfilteredOrders.remove(order);
        filteredOrders.remove(order);
        if (pos != -1) {
            notifyItemRemoved(pos);
        }
    }


    private void notifyOrderSelectionCallbacks() {
        for (OrderSelectionCallback cb : orderSelectionCallbacks) {
            cb.onOrderSelectionChanged(selectedOrder);
        }
    }

    /**
     * The list passed depends on the caller: the settings-filtered set from updateDataSet,
     * filteredOrders everywhere else.
     */
    private void notifyOrderDataSetChangedCallbacks(List<Order> unfilteredDataSet) {
        for (OrderDataSetChangedCallback cb : orderDataSetChangedCallbacks) {
            cb.onOrderDataSetChanged(unfilteredDataSet);
        }
    }

    private void notifyOrderDataChangedCallbacks(Order order) {
        for (OrderDataChangedCallback cb : orderDataChangedCallbacks) {
            cb.onOrderDataChanged(order);
        }
    }

    /**
     * Tells listeners only whether any filter is active, not which ones.
     */
    private void notifyFilterChangedCallbacks() {
        for (FilterChangedCallback cb : filterChangedCallbacks) {
            cb.onFilterChanged(filters.size() > 0);
        }
    }

    @Nullable
    public Order getSelectedOrder() {
        return selectedOrder;
    }

    /**
     * Returns -1 for null or for an order not currently visible; indexOf matches through
     * Order.equals.
     */
    public int getItemPosition(@Nullable Order order) {
        return filteredOrders.indexOf(order);
    }

    /**
     * Redraws one row and then tells the data-changed listeners about that order.
     */
    public void notifyItemChanged(Order order) {
        notifyItemChanged(getItemPosition(order));
        notifyOrderDataChangedCallbacks(order);
    }

    /**
     * Searches all orders, visible or not, and returns null when no id matches.
     */
    public Order getItemById(long id) {
        for (Order order : unfilteredOrders) {
            if (order.getId() == id) {
                return order;
            }
        }
        return null;
    }

    /**
     * Returns null when the order is filtered out or absent.
     */
    public Order getItemByIdFromFilteredList(long id) {
        for (Order order : filteredOrders) {
            if (order.getId() == id) {
                return order;
            }
        }
        return null;
    }

    public FilterSuggestions getFilterSuggestions(Context context) {
        return new FilterSuggestions(unfilteredOrders, context);
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public List<Order> getUnfilteredOrders() {
        return unfilteredOrders;
    }

    public ComparatorType getComparatorType() {
        return comparatorType;
    }

    public boolean filteredListContains(Order order) {
        return this.filteredOrders.contains(order);
    }

    /**
     * An order counts as failed when either its order data sync or its image data sync failed.
     */
    public List<Order> getSyncFailedOrders() {
        List<Order> result = new ArrayList<>();
        for (Order o : unfilteredOrders) {
            if (o.getSyncState() == SyncState.ORDER_DATA_SYNC_FAILED || o.getSyncState() == SyncState.IMAGE_DATA_SYNC_FAILED) {
                result.add(o);
            }
        }
        return result;
    }

    /**
     * Builds fresh lists, so any callbacks and filters registered earlier are dropped. Initial
     * orders go only into filteredOrders, and unfilteredOrders stays empty until updateDataSet, so
     * calling filter() before then empties the shown list. selectedOrder is not reset here.
     */
    private void init(Context context, List<Order> orders) {
        initComparators();
        this.filteredOrders = new ArrayList<>();
        if (orders != null)
            this.filteredOrders.addAll(orders);
        this.orderSelectionCallbacks = new ArrayList<>();
        this.orderDataSetChangedCallbacks = new ArrayList<>();
        this.unfilteredOrders = new ArrayList<>();
        this.filters = new ArrayList<>();
        this.orderDataChangedCallbacks = new ArrayList<>();
        this.filterChangedCallbacks = new ArrayList<>();
        // The sort order comes from saved preferences, defaulting to DATE_ASC; the initial orders
        // are not sorted by it until sort() runs.
        this.comparatorType = SharedPrefsSettings.INSTANCE.getSelectedSortOrDefault(context, ComparatorType.DATE_ASC);
    }

    private void initComparators() {
        comparatorAreaAsc = new ComparatorAreaAsc();
        comparatorAreaDesc = new ComparatorAreaDesc();
        comparatorDateAsc = new ComparatorDate(SortMode.ASC);
        comparatorDateDesc = new ComparatorDate(SortMode.DESC);
        comparatorDeviceLocationAsc = new ComparatorDeviceLocationAsc();
        comparatorDeviceLocationDesc = new ComparatorDeviceLocationDesc();
        comparatorStreetAsc = new ComparatorStreet(SortMode.ASC);
        comparatorStreetDesc = new ComparatorStreet(SortMode.DESC);
        comparatorDistrictAsc = new ComparatorDistrict(SortMode.ASC);
        comparatorDistrictDesc = new ComparatorDistrict(SortMode.DESC);
    }

    /**
     * Resets through init with an empty list, so callers must register their callbacks again
     * afterwards.
     */
    public void clear(Context c) {
        init(c, new ArrayList<>());
        notifyDataSetChanged();
    }
}
