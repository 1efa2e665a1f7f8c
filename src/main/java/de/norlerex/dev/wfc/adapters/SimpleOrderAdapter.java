/*
 * Backs a search result list. The constructor and updateDataSet keep a private copy of all orders,
 * and four search overloads fill filteredOrders with the matches for a single query or a list of
 * queries, each optionally with SearchFlags. Each overload records its own arguments and nulls the
 * others, so the private search() can replay the last search after updateDataSet replaces the
 * orders. After each search RecyclerView is redrawn, and the optional SearchDataChangedCallback
 * hears whether the result is empty.
 */
package de.norlerex.dev.wfc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.viewholders.SimpleOrderViewHolder;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.SearchDataChangedCallback;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SearchFlags;

import java.util.ArrayList;
import java.util.List;

public class SimpleOrderAdapter extends RecyclerView.Adapter<SimpleOrderViewHolder> {

    private final OrderSelectionCallback orderSelectionCallback;
    private final List<Order> unfilteredOrders;
    /**
     * Starts empty, so no rows show until a search runs.
     */
    private final List<Order> filteredOrders;

    private SearchDataChangedCallback searchDataChangedCallback;

    /**
     * Each search sets one of query and queries and nulls the other; searchFlags is null after the
     * overloads without flags. The view holder receives all three values when binding a row.
     */
    private String query;
    private List<String> queries;
    private SearchFlags searchFlags;

    public SimpleOrderAdapter(List<Order> unfilteredOrders, OrderSelectionCallback orderSelectionCallback) {
        this.orderSelectionCallback = orderSelectionCallback;
        this.unfilteredOrders = new ArrayList<>();
        this.unfilteredOrders.addAll(unfilteredOrders);
        this.filteredOrders = new ArrayList<>();
    }

    @Override
    public SimpleOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple_order_search, parent, false);
        return new SimpleOrderViewHolder(view, orderSelectionCallback);
    }

    @Override
    public void onBindViewHolder(SimpleOrderViewHolder holder, int position) {
        holder.bind(filteredOrders.get(position), query, queries, searchFlags);
    }

    @Override
    public int getItemCount() {
        return filteredOrders.size();
    }

    /**
     * An empty query yields no results rather than every order.
     */
    public void search(String query) {
        this.query = query;
        this.queries = null;
        this.searchFlags = null;
        this.filteredOrders.clear();

        if (query.length() > 0) {
            for (Order order : unfilteredOrders) {
                if (order.contains(query)) {
                    this.filteredOrders.add(order);
                }
            }
        }

        this.notifyDataSetChanged();
        if (this.searchDataChangedCallback != null) {
            searchDataChangedCallback.onSearchDataChanged(filteredOrders.size() == 0);
        }
    }

    /**
     * An order matches only if it contains every query. An empty list therefore matches every
     * order, unlike an empty single query. Example: queries ["a", "b"] keep an order containing
     * both strings and drop one that contains only "a".
     */
    public void search(List<String> queries) {
        this.query = null;
        this.queries = queries;
        this.searchFlags = null;
        this.filteredOrders.clear();

        for (Order order : unfilteredOrders) {
            boolean isMatch = true;

            for (String q : queries) {
                if (!order.contains(q)) {
                    isMatch = false;
                    break;
                }
            }

            if (isMatch) {
                this.filteredOrders.add(order);
            }
        }

        this.notifyDataSetChanged();
        if (this.searchDataChangedCallback != null) {
            searchDataChangedCallback.onSearchDataChanged(filteredOrders.size() == 0);
        }
    }

    /**
     * Same all-must-match rule as search(List), with each check made under the given flags.
     */
    public void search(List<String> queries, SearchFlags searchFlags) {
        this.query = null;
        this.queries = queries;
        this.searchFlags = searchFlags;
        this.filteredOrders.clear();

        for (Order order : unfilteredOrders) {
            boolean isMatch = true;

            for (String q : queries) {
                if (!order.contains(q, searchFlags)) {
                    isMatch = false;
                    break;
                }
            }

            if (isMatch) {
                this.filteredOrders.add(order);
            }
        }

        this.notifyDataSetChanged();
        if (this.searchDataChangedCallback != null) {
            searchDataChangedCallback.onSearchDataChanged(filteredOrders.size() == 0);
        }
    }

    /**
     * Single-query form with flags; as in search(String), an empty query gives no results.
     */
    public void search(String query, SearchFlags searchFlags) {
        this.query = query;
        this.queries = null;
        this.searchFlags = searchFlags;
        this.filteredOrders.clear();

        if (query.length() > 0) {
            for (Order order : unfilteredOrders) {
                if (order.contains(query, searchFlags)) {
                    this.filteredOrders.add(order);
                }
            }
        }

        this.notifyDataSetChanged();
        if (this.searchDataChangedCallback != null) {
            searchDataChangedCallback.onSearchDataChanged(filteredOrders.size() == 0);
        }
    }

    public void setSearchDataChangedCallback(SearchDataChangedCallback searchDataChangedCallback) {
        this.searchDataChangedCallback = searchDataChangedCallback;
    }

    /**
     * Replays the last search against fresh data. Before any search has run it uses an empty
     * query, which gives an empty result.
     */
    private void search() {
        if (this.query == null && this.queries == null) {
            this.query = "";
        }

        if (this.query != null) {
            if (this.searchFlags == null) {
                search(this.query);
            } else {
                search(this.query, this.searchFlags);
            }
        } else {
            if (this.searchFlags == null) {
                search(this.queries);
            } else {
                search(this.queries, this.searchFlags);
            }
        }
    }

    /**
     * Copies the new orders, then reruns the last search so the visible rows follow the current
     * query.
     */
    public void updateDataSet(List<Order> orders) {
        this.unfilteredOrders.clear();
        this.unfilteredOrders.addAll(orders);
        search();
        this.notifyDataSetChanged();
    }

}
