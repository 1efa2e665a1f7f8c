/*
 * Builds and toggles the views of a tree of grouped orders (GroupTree<Order>) and keeps the
 * adapter's shared grouping state in step with them. createItemView inflates one node. It attaches
 * either a leaf listener or a GroupingElement, indents by depth and, on a first display,
 * recursively adds the children of expanded nodes. onClick collapses or expands a node by editing
 * the expanded-key list of the adapter held by OrderService. Expanding shows every order under the
 * node through showElementsInList, which moves the static highlight held in GroupingAdapter.active
 * and activeKey and replaces the shown orders. Both paths end with updateList so the adapter
 * redraws.
 */
package de.norlerex.dev.wfc.gui.other.grouping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.GroupingAdapter;
import de.norlerex.dev.wfc.comparators.GroupTreeComparator;
import de.norlerex.dev.wfc.gui.listeners.onclick.GroupingLeafOnClickListener;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.grouping.GroupTree;
import de.norlerex.dev.wfc.other.PixelUtil;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.ArrayList;
import java.util.List;

public class GroupingElement implements View.OnClickListener {

    /**
     * Indent per tree level in dp. For example, depth 2 gives 32 dp, which PixelUtil converts to
     * pixels.
     */
    public static final int offset = 16;

    private final GroupTree<Order> groupTreeItem;
    private final LinearLayout childView;
    private final ImageView imageView;
    private final String key;

    /**
     * Initiates a Element, can be expanded.
     * @param childView , view to display subnodes of this element.
     * @param groupTree , the GroupTreeItem this view represents.
     */
    public GroupingElement(LinearLayout childView, ImageView imageView, String key, GroupTree<Order> groupTree){
        this.groupTreeItem = groupTree;
        this.childView = childView;
        this.imageView = imageView;
        this.key = key;
    }


    @Override
    public void onClick(View v) {
        // Expanded state is tracked by grouping node key, while openNext below is built from the
        // display keys.
        GroupingAdapter groupingAdapter = OrderService.getInstance().getGroupingAdapter();
        if (groupingAdapter.getExpandedItems().contains(groupTreeItem.getGroupingNodeKey())) {
            // This is the adapter's own list, so removeAll changes its expanded state directly.
            // The keys that getAllGroupingKeys gathers for this subtree are dropped, so nested
            // nodes do not stay open.
            List<String> itemsToUnfold = groupingAdapter.getExpandedItems();
            List<String> toRemove = new ArrayList<>();
            groupTreeItem.getAllGroupingKeys(toRemove);
            itemsToUnfold.removeAll(toRemove);

            imageView.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
            childView.setVisibility(View.GONE);
            childView.removeAllViewsInLayout();
            // Collapsing any node clears the static active marker and empties the shown order
            // list.
            GroupingAdapter.active = null;
            GroupingAdapter.activeKey = null;
            groupingAdapter.getShownOrders().updateDataSet(new ArrayList<>());
            OrderService.getInstance().getGroupingAdapter().updateList();
        } else {
            // Path from this node up to the root, stopping at the first ancestor with a null key.
            // For a node B under A under a keyless root, this gives [B, A].
            List<String> openNext = new ArrayList<>();
            openNext.add(groupTreeItem.getKey());

            GroupTree parent = groupTreeItem.getParent();
            while(parent != null && parent.getKey() != null) {

                openNext.add(parent.getKey());
                parent = parent.getParent();
            }
            groupingAdapter.setOpenNext(openNext);
            groupingAdapter.getExpandedItems().add(groupTreeItem.getGroupingNodeKey());

            imageView.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);

            // All orders below this node, gathered by getAllChildElements, become the shown
            // orders.
            List<Order> allElements = new ArrayList<>();
            groupTreeItem.getAllChildElements(allElements);
            showElementsInList(allElements, imageView,groupTreeItem.getGroupingNodeKey(), childView.getContext());
            OrderService.getInstance().getGroupingAdapter().updateList();
        }

    }

    /**
     * The first flag decides whether children of expanded nodes are built now. Recursive calls
     * pass true, so expanded descendants are built too.
     */
    public static View createItemView(GroupTree<Order> groupTree, Context applicationContext, boolean first) {
        LayoutInflater inflater = LayoutInflater.from(applicationContext);
        View group = inflater.inflate(R.layout.custom_view_grouping_node, null, false);

        LinearLayout childView = group.findViewById(R.id.childrenLayout);
        ImageView imgExpand = group.findViewById(R.id.img_expand);

        // Views are rebuilt, so if this node holds the active key, the new expand image takes over
        // as the active marker.
        if (GroupingAdapter.activeKey != null && GroupingAdapter.activeKey.equals(groupTree.getGroupingNodeKey())) {
            GroupingAdapter.active = imgExpand;
            imgExpand.setImageResource(R.drawable.ic_arrow_drop_down_circle_black_24dp);
        }

        TextView title = group.findViewById(R.id.grouping_element_title);
        title.setText(groupTree.getKey());

        TextView count = group.findViewById(R.id.grouping_element_count);
        count.setText(groupTree.getChildElementCount().toString());

        // A node with a non-null element list gets the leaf listener. Any other node toggles
        // children through a GroupingElement.
        if (groupTree.getElements() != null) {
            group.setOnClickListener(new GroupingLeafOnClickListener(imgExpand, groupTree.getKey(), groupTree));
        } else {
            group.setOnClickListener(new GroupingElement(childView, imgExpand, groupTree.getKey(), groupTree));
        }

        // This local shadows the static offset. The indent is added to the layout's existing left
        // padding.
        int offset = PixelUtil.dpToPx(applicationContext, groupTree.getDepth().intValue() * GroupingElement.offset);
        imgExpand.setPadding(imgExpand.getPaddingLeft() + offset, imgExpand.getPaddingTop(), imgExpand.getPaddingRight(), imgExpand.getPaddingBottom());

        // Sorts the tree's child list in place, so later reads of getChildren see this order too.
        groupTree.getChildren().sort(new GroupTreeComparator<>());

        // if displayed the first time the created layouts of all parents are set to visible
        if (first) {
            List<String> expandedList = OrderService.getInstance().getGroupingAdapter().getExpandedItems();
                // The check tests the parent node's key, not the child's. So all children are
                // added when this node is expanded, and none are added otherwise.
                for (GroupTree<Order> child : groupTree.getChildren()) {
                    if (expandedList.contains(groupTree.getGroupingNodeKey())) {
                        View view = createItemView(child, applicationContext, true);
                        childView.setVisibility(View.VISIBLE);
                        childView.addView(view);
                    }
                }

        }

        return group;

    }

    /**
     * First restores the previously active image. If it is this same image, it gets the up arrow.
     * If its key is still expanded, it gets the up arrow. Otherwise it gets the down arrow. Then
     * this image gets the circle arrow and becomes the active marker, and the elements replace the
     * shown orders.
     */
    public static void showElementsInList(List<Order> elements, ImageView imageView, String key, Context context) {
        GroupingAdapter groupingAdapter = OrderService.getInstance().getGroupingAdapter();
        if (GroupingAdapter.active != null) {
            if (GroupingAdapter.active.equals(imageView)) {
                imageView.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
            } else if (groupingAdapter.getExpandedItems().contains(GroupingAdapter.activeKey)) {
                GroupingAdapter.active.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
            } else {
                GroupingAdapter.active.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
            }
        }

        imageView.setImageResource(R.drawable.ic_arrow_drop_down_circle_black_24dp);
        GroupingAdapter.active = imageView;
        GroupingAdapter.activeKey = key;

        groupingAdapter.getShownOrders().updateDataSet(elements);

    }

}
