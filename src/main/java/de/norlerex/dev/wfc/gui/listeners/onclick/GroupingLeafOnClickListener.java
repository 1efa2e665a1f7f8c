/*
 * When a grouping leaf is clicked, this puts its key at the front of the grouping adapter's
 * openNext list. It then shows the leaf's elements through GroupingElement.showElementsInList,
 * using the given image view.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.view.View;
import android.widget.ImageView;

import de.norlerex.dev.wfc.gui.other.grouping.GroupingElement;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.grouping.GroupTree;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.ArrayList;
import java.util.List;

public class GroupingLeafOnClickListener implements View.OnClickListener {

    private final GroupTree<Order> groupTreeItem;
    private final ImageView imageView;
    private final String key;

    public GroupingLeafOnClickListener(ImageView imageView, String key, GroupTree<Order> groupTreeItem) {
        this.groupTreeItem = groupTreeItem;
        this.imageView = imageView;
        this.key = key;
    }

    @Override
    public void onClick(View vMove) {
        List<String> openNext = OrderService.getInstance().getGroupingAdapter().getOpenNext();
        // Nothing is recorded when openNext is null or empty, and a key already at the front is
        // not added again. A key that appears further back is prepended without removing the older
        // entry; for example, openNext [b, a] with key a becomes [a, b, a].
        if (openNext != null && openNext.size() > 0) {
            if (!key.equals(openNext.get(0))){
                // A new list is built and set on the adapter instead of changing openNext in
                // place.
                List<String> newList = new ArrayList<>();
                newList.add(key);
                newList.addAll(openNext);
                OrderService.getInstance().getGroupingAdapter().setOpenNext(newList);
            }
        }

        GroupingElement.showElementsInList(groupTreeItem.getElements(), imageView, "", vMove.getContext());
    }
}
