/*
 * Lists finished orders in a RecyclerView backed by the shared done-orders adapter held by the
 * order service. When the view is created and orders are loaded, the fragment registers for
 * selection and data set changes and shows an empty-state text if there are no orders. It also
 * hooks up swipe-to-refresh. Selecting an order scrolls the list to it, and the callbacks are
 * removed again when the view is destroyed.
 */
package de.norlerex.dev.wfc.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.DoneOrderAdapter;
import de.norlerex.dev.wfc.gui.listeners.other.OrderOnRefreshListener;
import de.norlerex.dev.wfc.gui.other.SmoothScroller;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSetChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.List;

public class DoneOrdersFragment extends Fragment implements OrderSelectionCallback, OrderDataSetChangedCallback {
    private SmoothScroller smoothScroller;
    private RecyclerView recyclerView;

    private DoneOrderAdapter orderAdapter;

    private View tvNoOrdersFound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_list, container, false);

        // Views are only looked up and bound when the service has an adapter. Otherwise the bare
        // layout is returned and the view fields stay null.
        if (OrderService.getInstance().getOrderAdapter() != null) {
            // findViews
            tvNoOrdersFound = rootView.findViewById(R.id.textView_no_orders_found);

            this.orderAdapter = OrderService.getInstance().getDoneOrderAdapter();
            this.orderAdapter.registerOrderSelectionCallback(this);
            this.orderAdapter.registerOrderDataSetChangedCallback(this);
            // Called directly so the empty-state text matches the current orders before any change
            // event arrives.
            this.onOrderDataSetChanged(this.orderAdapter.getOrders());

            recyclerView = rootView.findViewById(R.id.rv_orders);
            recyclerView.setHasFixedSize(false);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(this.orderAdapter);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
            recyclerView.addItemDecoration(dividerItemDecoration);
            // The view pool comes from the service, so recycled row views are shared with any
            // other list given the same pool.
            recyclerView.setRecycledViewPool(OrderService.getInstance().getPoolDoneOrders());

            this.smoothScroller = new SmoothScroller(LinearSmoothScroller.SNAP_TO_ANY, getContext());

            SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refrash_layout_order_list);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
            // Pulling down runs the refresh listener, which is given the layout itself.
            swipeRefreshLayout.setOnRefreshListener(new OrderOnRefreshListener(swipeRefreshLayout));

            //Registriere on DataSetChange listener
            OrderService.getInstance().getDoneOrderAdapter().registerOrderDataSetChangedCallback(this);
            this.onOrderDataSetChanged(OrderService.getInstance().getDoneOrderAdapter().getOrders());
        }

        return rootView;
    }

    @Override
    public void onOrderSelectionChanged(Order selectedOrder) {
        if (selectedOrder != null) {
            // The list jumps to the adapter position of the selected order without animation. A
            // null selection leaves the scroll position unchanged.
            recyclerView.scrollToPosition(this.orderAdapter.getItemPosition(selectedOrder));
        }
    }

    @Override
    public void onOrderDataSetChanged(List<Order> orders) {
        // Any non-empty list hides the text; an empty list shows it.
        if (orders.size() > 0) {
            tvNoOrdersFound.setVisibility(View.GONE);
        } else {
            tvNoOrdersFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Both callbacks are removed (the data set callback was registered twice).
        super.onDestroyView();
        if (this.orderAdapter != null) {
            this.orderAdapter.removeOrderSelectionCallback(this);
            this.orderAdapter.removeOrderDataSetChangedCallback(this);
        }
    }
}
