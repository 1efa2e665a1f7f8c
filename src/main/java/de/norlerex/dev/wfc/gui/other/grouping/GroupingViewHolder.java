/*
 * Binds one GroupTree node onto a recycled RecyclerView row. It clears old child views, sets the
 * expand image's margins by depth, fills title and count, and attaches a GroupingElement as click
 * listener. The arrow shows up when the node or one of its direct children is in the adapter's
 * expanded list, and shows the circle when the node also holds the static active key.
 */
package de.norlerex.dev.wfc.gui.other.grouping;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.GroupingAdapter;
import de.norlerex.dev.wfc.comparators.GroupTreeComparator;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.grouping.GroupTree;
import de.norlerex.dev.wfc.other.PixelUtil;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.List;

public class GroupingViewHolder extends RecyclerView.ViewHolder {

    private final View itemView;

    public GroupingViewHolder(View item) {
        super(item);
        this.itemView = item;

    }

    public void bind(GroupTree<Order> groupTree) {
        LinearLayout childView = itemView.findViewById(R.id.childrenLayout);
        // A recycled row may still hold child views from an earlier bind, so they are cleared and
        // hidden first.
        childView.removeAllViewsInLayout();
        childView.setVisibility(View.GONE);

        ImageView imgExpand = itemView.findViewById(R.id.img_expand);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imgExpand.getLayoutParams();
        int marlr = PixelUtil.dpToPx(itemView.getContext(), 8);
        // With marlr as 8 dp in pixels, the left margin is marlr times (2 × depth + 1). Depth 2
        // gives 40 dp on the left, and top and bottom get 16 dp.
        int margl = marlr * 2 * groupTree.getDepth() + marlr;
        layoutParams.setMargins(margl, marlr * 2, 0, marlr * 2);
        imgExpand.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);

        TextView title = itemView.findViewById(R.id.grouping_element_title);
        title.setText(groupTree.getKey());

        TextView count = itemView.findViewById(R.id.grouping_element_count);
        count.setText(groupTree.getChildElementCount().toString());

        // Every bound row gets a GroupingElement, whether or not the node has elements.
        itemView.setOnClickListener(new GroupingElement(childView, imgExpand, groupTree.getKey(), groupTree));

        groupTree.getChildren().sort(new GroupTreeComparator<>());
        List<String> expandedList = OrderService.getInstance().getGroupingAdapter().getExpandedItems();
        // Only direct children are checked, not deeper descendants.
        boolean open = false;
        if(expandedList.contains(groupTree.getGroupingNodeKey())) {
            open = true;
        } else {
            for(GroupTree group: groupTree.getChildren()) {
                if (expandedList.contains(group.getGroupingNodeKey())) {
                    open = true;
                }
            }
        }

        if (open) {
            imgExpand.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
            // The circle image and the active marker are set only for a node that is open and
            // holds the active key.
            if (GroupingAdapter.activeKey != null && GroupingAdapter.activeKey.equals(groupTree.getGroupingNodeKey())) {
                GroupingAdapter.active = imgExpand;
                imgExpand.setImageResource(R.drawable.ic_arrow_drop_down_circle_black_24dp);
            }
        }
    }


}
