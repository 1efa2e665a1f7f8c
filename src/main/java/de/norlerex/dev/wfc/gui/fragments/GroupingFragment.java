/*
 * Shows orders grouped into a tree, with a groups list and a list of the shown group's orders
 * separated by draggable dividers. On view creation, if orders are loaded, it regroups them and
 * registers with the shared order adapter for selection and data set changes. It then binds both
 * RecyclerViews to the shared grouping adapter and its shown-orders adapter. A selected order is
 * located in its leaf group, which becomes the active key, and the lists scroll to it. The
 * callbacks are removed in onDestroyView.
 */
package de.norlerex.dev.wfc.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.GroupingAdapter;
import de.norlerex.dev.wfc.gui.listeners.other.OrderOnRefreshListener;
import de.norlerex.dev.wfc.gui.other.MovableDivider;
import de.norlerex.dev.wfc.gui.other.SmoothScroller;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSetChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.grouping.GroupTree;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.List;

public class GroupingFragment extends Fragment implements OrderSelectionCallback, OrderDataSetChangedCallback {
    private RecyclerView.SmoothScroller smoothScroller;
    private RecyclerView recyclerView;
    private RecyclerView groupedOrders;
    private View tvNoOrdersFound;
    private View tvNoGroups;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_grouping, container, false);

        // Prüfe, ob Aufträge geladen wurden
        if (OrderService.getInstance().getOrderAdapter() != null) {
            // findViews
            tvNoOrdersFound = rootView.findViewById(R.id.textView_no_orders_found);
            tvNoGroups = rootView.findViewById(R.id.textView_no_groups);

            // Regrouping runs before the lists are bound, so the groups reflect the current orders
            // when first drawn.
            OrderService.getInstance().getGroupingAdapter().reGroupOrders();

            OrderService.getInstance().getOrderAdapter().registerOrderSelectionCallback(this);
            OrderService.getInstance().getOrderAdapter().registerOrderDataSetChangedCallback(this);
            // Called once directly so both empty-state labels match the filtered orders before any
            // change event.
            this.onOrderDataSetChanged(OrderService.getInstance().getOrderAdapter().getFilteredOrders());

            recyclerView = rootView.findViewById(R.id.rv_groups);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(OrderService.getInstance().getGroupingAdapter());
            OrderService.getInstance().getGroupingAdapter().setRecyclerViewGroups(recyclerView);

            groupedOrders = rootView.findViewById(R.id.rv_orders);
            groupedOrders.setAdapter(OrderService.getInstance().getGroupingAdapter().getShownOrders());
            groupedOrders.setLayoutManager(new LinearLayoutManager(getContext()));

            // Übernehme Daten in den Adapter
            OrderService.getInstance().getGroupingAdapter().setRecyclerView(recyclerView);

            // init dragables
            rootView.post(() -> {
                // Posting defers this until the root view is laid out. All three handles are
                // initialized on the same guideline with identical arguments.
                MovableDivider dragLine1 = rootView.findViewById(R.id.view_divider_left);
                Guideline guideline = rootView.findViewById(R.id.guideline_dragable);
                dragLine1.init(guideline, rootView, 0, 0.66f, null);

                MovableDivider dragLine2 = rootView.findViewById(R.id.view_divider_right);
                dragLine2.init(guideline, rootView, 0, 0.66f, null);

                MovableDivider dragButton = rootView.findViewById(R.id.view_divider_button);
                dragButton.init(guideline, rootView, 0, 0.66f, null);
            });

            this.smoothScroller = new SmoothScroller(LinearSmoothScroller.SNAP_TO_START, getContext());

            SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refrash_layout_order_list);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
            swipeRefreshLayout.setOnRefreshListener(new OrderOnRefreshListener(swipeRefreshLayout));
            // Swipe refresh is switched off, although a listener is still attached.
            swipeRefreshLayout.setEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onOrderSelectionChanged(Order selectedOrder) {
        // A null selection changes neither list.
        if (selectedOrder == null) {
            return;
        }

        GroupingAdapter groupingAdapter = OrderService.getInstance().getGroupingAdapter();

        // The leaf is found using the grouping method's key parameters for this order. Null means
        // no group contains it, and nothing scrolls.
        GroupTree<Order> selectedTree = groupingAdapter.getGroupTree()
                .findLeafContaining(selectedOrder, groupingAdapter.getMethod().getKeyParameters(selectedOrder));

        if (selectedTree == null) {
            return;
        }

        groupingAdapter.scrollTo(selectedOrder, groupedOrders, selectedTree);

        // activeKey is static, so the active group key is shared by every GroupingAdapter.
        GroupingAdapter.activeKey = selectedTree.getGroupingNodeKey();

        // For a tree without a parent, the adapter scroll above is all that happens.
        if (!selectedTree.hasParent()) {
            return;
        }

        // This is the position of the order among the elements of its own leaf group.
        int index = selectedTree.getElements().indexOf(selectedOrder);

        // The groups list is redrawn so the new activeKey takes effect.
        groupingAdapter.notifyDataSetChanged();

        try {
            // Any exception from scrolling is logged and swallowed, so a selection change cannot
            // crash the view.
            groupedOrders.scrollToPosition(index);
        } catch (Exception ex) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "GroupingFragment#onOrderSelectionChanged, ex=" + ex);
        }
    }

    @Override
    public void onOrderDataSetChanged(List<Order> orders) {
        // Both labels follow the same count: any order hides them, and none shows them.
        if (orders.size() > 0) {
            tvNoOrdersFound.setVisibility(View.GONE);
            tvNoGroups.setVisibility(View.GONE);
        } else {
            tvNoOrdersFound.setVisibility(View.VISIBLE);
            tvNoGroups.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This mirrors onCreateView, which registers only when the adapter exists.
        if (OrderService.getInstance().getOrderAdapter() != null) {
            OrderService.getInstance().getOrderAdapter().removeOrderSelectionCallback(this);
            OrderService.getInstance().getOrderAdapter().removeOrderDataSetChangedCallback(this);
        }
    }
}
