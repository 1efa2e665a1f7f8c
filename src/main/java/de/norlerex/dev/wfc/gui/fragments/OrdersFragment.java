/*
 * Builds the order list screen from the shared order adapter held by OrderService and keeps it in
 * step with that adapter through selection and data-set callbacks. If no adapter exists yet, the
 * inflated layout is returned with nothing wired and every field stays null. Otherwise the
 * fragment registers itself with the adapter and sets the empty-list label from the current
 * filtered orders. It then sets up the RecyclerView with a vertical layout, a divider and the
 * recycled view pool taken from OrderService, and attaches a pull-to-refresh listener.
 */
package de.norlerex.dev.wfc.gui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.gui.listeners.other.OrderOnRefreshListener;
import de.norlerex.dev.wfc.gui.other.SmoothScroller;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSetChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.List;

public class OrdersFragment extends Fragment implements OrderSelectionCallback, OrderDataSetChangedCallback {

    private RecyclerView recyclerView;
    private OrderAdapter orderAdapter;
    private SmoothScroller smoothScroller;
    private View tvNoOrdersFound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_list, container, false);

        if (OrderService.getInstance().getOrderAdapter() != null) {
            // The label must be found before the callbacks are registered and
            // onOrderDataSetChanged is called, because that method dereferences it.
            tvNoOrdersFound = view.findViewById(R.id.textView_no_orders_found);
            orderAdapter = OrderService.getInstance().getOrderAdapter();
            orderAdapter.registerOrderSelectionCallback(this);
            orderAdapter.registerOrderDataSetChangedCallback(this);
            // Called once directly so the label matches the current filter before any change
            // notification arrives.
            onOrderDataSetChanged(orderAdapter.getFilteredOrders());

            recyclerView = view.findViewById(R.id.rv_orders);
            recyclerView.setHasFixedSize(false);
            recyclerView.setNestedScrollingEnabled(false);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(orderAdapter);

            // The divider is added only if the drawable resolves; a null drawable leaves the list
            // without separators instead of failing.
            Drawable mDivider = ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null);
            if (mDivider != null) {
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
                dividerItemDecoration.setDrawable(mDivider);
                recyclerView.addItemDecoration(dividerItemDecoration);
            }

            // The pool comes from OrderService, so view holders can be reused by every
            // RecyclerView that is given the same pool.
            recyclerView.setRecycledViewPool(OrderService.getInstance().getPoolOrders());

            smoothScroller = new SmoothScroller(0, getContext());

            SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refrash_layout_order_list);
            int refreshColor = R.color.colorPrimaryDark;
            swipeRefreshLayout.setColorSchemeResources(refreshColor);
            swipeRefreshLayout.setOnRefreshListener(new OrderOnRefreshListener(swipeRefreshLayout));
        }
        return view;
    }

    @Override
    public void onOrderSelectionChanged(Order order) {
        // A null order means nothing is selected, and the scroll position is left unchanged.
        if (order != null) {
            int position = orderAdapter.getItemPosition(order);
            // -1 means the adapter has no row for this order, and scrolling to that position would
            // be invalid, so the method returns.
            if (position == -1) {
                return;
            }
            recyclerView.smoothScrollToPosition(position);
        }
    }

    @Override
    public void onOrderDataSetChanged(List<Order> filteredOrders) {
        // filteredOrders must not be null. An empty list shows the "no orders" label and any order
        // hides it. This only works after onCreateView took the adapter branch, since only that
        // branch sets tvNoOrdersFound.
        if (filteredOrders.size() > 0) {
            tvNoOrdersFound.setVisibility(View.GONE);
        } else {
            tvNoOrdersFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both callbacks are removed here, when an adapter was attached in onCreateView.
        if (orderAdapter != null) {
            orderAdapter.removeOrderSelectionCallback(this);
            orderAdapter.removeOrderDataSetChangedCallback(this);
        }
    }
}
