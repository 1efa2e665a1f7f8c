/*
 * Shows orders grouped into a tree as a flat list of group nodes, plus a second list, shownOrders,
 * with the orders of the opened group. The current GroupingMethod rebuilds the tree from the
 * filtered orders of OrderService's order adapter. This adapter registers with that order adapter
 * for list, selection and per-order changes. After a list change it follows the key path in
 * openNext to reopen a group, fills shownOrders, records the expanded keys and the static
 * activeKey, and scrolls both RecyclerViews, so these must be set through their setters first.
 */
package de.norlerex.dev.wfc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.other.SmoothScroller;
import de.norlerex.dev.wfc.gui.other.grouping.GroupingViewHolder;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSetChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.managers.SharedPrefsSettings;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.grouping.GroupTree;
import de.norlerex.dev.wfc.model.grouping.GroupingMethod;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupingAdapter extends RecyclerView.Adapter<GroupingViewHolder> implements OrderDataSetChangedCallback, OrderSelectionCallback, OrderDataChangedCallback {

    private GroupingMethod method;
    private GroupTree<Order> groupTree;
    /**
     * Flattened nodes from groupTree.getAll(). The list must be refreshed after every tree change,
     * as reGroupOrders and updateList do.
     */
    private List<GroupTree> items;
    private GroupOrderAdapter shownOrders;
    /**
     * Group keys from the deepest node at index 0 up to a top-level key at the end, which is why
     * onOrderDataSetChanged reads the list backwards.
     */
    private List<String> openNext;
    private List<String> expandedItems;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewGroups;



    // Key of currently selected group
    public static String activeKey;

    /**
     * Static like activeKey, so one ImageView reference is shared by all instances.
     */
    public static ImageView active;




    public GroupingAdapter(Context context) {
        init(context);
    }

    public void clear(Context context) {
        // init replaces the tree, items, expandedItems and shownOrders, but openNext and both
        // RecyclerView references are kept.
        init(context);
        notifyDataSetChanged();
    }


    //initialisiert alle variablen
    private void init(Context context) {
        items = new ArrayList<>();
        groupTree = new GroupTree<>();
        expandedItems = new ArrayList<>();
        shownOrders = new GroupOrderAdapter(new ArrayList<>());
        // Registration runs on every init call, and clear also calls init.
        OrderService.getInstance().getOrderAdapter().registerOrderDataSetChangedCallback(this);
        OrderService.getInstance().getOrderAdapter().registerOrderSelectionCallback(this);
        OrderService.getInstance().getOrderAdapter().registerOrderDataChangedCallback(this);
        SharedPrefsSettings sharedPrefsSettings = SharedPrefsSettings.INSTANCE;
        // The stored grouping choice wins, and CITY_STREET_NR is used when none is stored.
        method = sharedPrefsSettings.getSelectedGroupOrDefault(context, GroupingMethod.CITY_STREET_NR);
    }

    @Override
    public GroupingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_view_grouping_node, viewGroup, false);
        return new GroupingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GroupingViewHolder groupingViewHolder, int i) {
        groupingViewHolder.bind(items.get(i));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onOrderDataSetChanged(List<Order> obsoleteFilteredOrders) {
        // The parameter is not used. shownOrders is emptied, and reGroupOrders then rebuilds the
        // tree from the filtered orders it fetches itself.
        shownOrders.updateDataSet(new ArrayList<>());
        reGroupOrders();

        GroupTree start = groupTree;
        if (openNext != null) {
            // Walks openNext from its last key down to index 0, and each key is matched among the
            // children of the node found so far. For example, with openNext [c, b, a], a is looked
            // up under the root, b under a and c under b. A key with no matching child leaves
            // start where it is.
            for (int i = openNext.size() - 1; i >= 0; i--) {
                String nextKey = openNext.get(i);
                List<GroupTree> foundChildren = (List<GroupTree>) start.getChildren();
                // There is no break, so when several children share the key, the last one wins.
                for (Object c : foundChildren) {
                    GroupTree child = (GroupTree) c;
                    if (child != null && child.getKey() != null && child.getKey().equals(nextKey)) {
                        start = child;
                    }
                }
            }

            // get first child element
            GroupTree child = start;
            // Descends through first children until it reaches a node that holds orders, and that
            // node's first order is the one scrolled to.
            while ((child.getElements() == null || child.getElements().size() == 0) && child.getChildren().size() > 0) {
                child = (GroupTree) child.getChildren().get(0);
            }

            try {
                // This throws when the node has no orders or recyclerView is unset. The catch
                // below logs the exception and skips the rest of this block.
                scrollTo((Order) child.getElements().get(0), recyclerView, start);
                activeKey = start.getGroupingNodeKey();

                int position;
                // position becomes the index, among the root's children, of the top-level group
                // that contains child. For root → a → b → child, it is the index of a.
                if (child.hasParent()) {
                    GroupTree parent = child.getParent();
                    GroupTree childBefore = child;
                    while (parent.hasParent()) {
                        childBefore = parent;
                        parent = parent.getParent();
                    }
                    position = parent.getChildren().indexOf(childBefore);
                } else {
                    // A child directly at root level ends the method here, so the group list is
                    // not scrolled and the final shownOrders notify does not run.
                    return;
                }

                notifyDataSetChanged();

                recyclerView.scrollToPosition(position);
                RecyclerView.SmoothScroller smoothScroller = new SmoothScroller(-1, recyclerView.getContext());
                smoothScroller.setTargetPosition(position);
                recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
            } catch (Exception e) {
                Bugfender.e(WfcApplicationKt.getTAG(this), "GroupingAdapter#onOrderDataSetChanged, ex=" + e);
            }
        }

        if (recyclerViewGroups != null) {
            // Scrolls the group list to the node whose key equals activeKey, and with several
            // matches the last one decides.
            for (GroupTree t : items) {
                if (t.getGroupingNodeKey().equals(activeKey)) {
                    int position = items.indexOf(t);
                    recyclerViewGroups.scrollToPosition(position);
                }
            }
        }
        shownOrders.notifyDataSetChanged();
    }

    @Override
    public void onOrderSelectionChanged(Order order) {
        // A null selection leaves the group view as it is.
        if (order != null) {
            GroupTree rootNode = groupTree.setSelectedNode(order);
            updateList();
            notifyDataSetChanged();

            if (recyclerViewGroups != null) {
                // The node returned by setSelectedNode is looked up in items, which was refreshed
                // from the tree just before.
                int position = items.indexOf(rootNode);
                recyclerViewGroups.scrollToPosition(position);
            }
        }
    }

    @Override
    public void onOrderDataChanged(Order order) {
        // Only the changed order's row in the opened group is redrawn, while the whole group list
        // is rebound.
        shownOrders.notifyItemChanged(order);
        notifyDataSetChanged();
    }

    public void reGroupOrders() {
        // The old tree is reset before a fresh one from the grouping method replaces it.
        groupTree.reset();
        groupTree = (GroupTree<Order>) method.groupToTree(OrderService.getInstance().getOrderAdapter().getFilteredOrders());
        groupTree.sort();

        // getAll runs after sort, so items follows the sorted order.
        items = groupTree.getAll();
        notifyDataSetChanged();
    }

    public void setGroupingMethod(GroupingMethod method) {
        // Only the in-memory method changes, while init reads the stored choice from
        // SharedPrefsSettings.
        this.method = method;
        reGroupOrders();
        notifyDataSetChanged();
    }

    public static GroupTree<Order> initGroupTree(Map<String, List<? extends GroupingMethod.Groupable>> map) {
        // Each map entry is inserted into the raw tree with its key, in the map's iteration order.
        GroupTree tree = new GroupTree();
        for (Map.Entry<String, List<? extends GroupingMethod.Groupable>> entry : map.entrySet()) {
            tree.insert(entry.getKey(), entry.getValue());
        }
        return tree;
    }

    public GroupingMethod getMethod() {
        return method;
    }

    public List<String> getExpandedItems() {
        return expandedItems;
    }

    public GroupTree<Order> getGroupTree() {
        return groupTree;
    }

    public GroupOrderAdapter getShownOrders() {
        return shownOrders;
    }

    public void updateList() {
        items = groupTree.getAll();
        notifyDataSetChanged();
    }

    public List<String> getOpenNext() {
        return openNext;
    }

    public void setOpenNext(List<String> openNext) {
        this.openNext = openNext;
    }

    public void scrollTo(Order order, RecyclerView recyclerView, GroupTree<Order> parent) {
        // Fills the shownOrders of the grouping adapter held by OrderService, which need not be
        // this instance.
        GroupOrderAdapter adapter = OrderService.getInstance().getGroupingAdapter().getShownOrders();
        // With a null group nothing is filled, expanded or scrolled.
        if (parent != null) {
            // order is in group, so get group
            ArrayList<Order> orders = new ArrayList<>();
            // Gathers every order below the group, so orders in nested subgroups also appear.
            parent.getAllChildElements(orders);
            adapter.updateDataSet(orders);

            // expandedItems is rebuilt as the chain of keys from the group up to the root, with
            // the group's key first.
            List<String> expandedItems = OrderService.getInstance().getGroupingAdapter().getExpandedItems();
            expandedItems.clear();
            expandedItems.add(parent.getGroupingNodeKey());
            while (parent.hasParent()) {
                parent = parent.getParent();
                expandedItems.add(parent.getGroupingNodeKey());
            }
            int position = adapter.getItemPosition(order);
            recyclerView.scrollToPosition(position);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setRecyclerViewGroups(RecyclerView recyclerViewGroups) {
        this.recyclerViewGroups = recyclerViewGroups;
    }
}
