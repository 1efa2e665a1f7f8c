/*
 * Builds and navigates a tree of groupable elements in which each level holds one segment of a
 * SEPARATOR-joined key. Trees are filled either with whole groups through initTreeRoot and insert,
 * or one element at a time through insertElement, which also counts elements on each node along
 * the path. Each node lazily builds its full path key from its parent's. That key links the tree
 * to the grouping adapter's expanded set and active key, which getAll and setSelectedNode use.
 * setKey reads the adapter's active grouping method to give number-level nodes a numeric sort key,
 * so the adapter must be reachable before any node is keyed.
 */
package de.norlerex.dev.wfc.model.grouping;

import android.widget.Toast;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.GroupingAdapter;
import de.norlerex.dev.wfc.comparators.GroupTreeComparator;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.OrderService;

import java.util.ArrayList;
import java.util.List;

public class GroupTree<T extends GroupingMethod.Groupable> {

    /**
     * Null only for the root; nodes with depth > 0 read it to build their path key.
     */
    private final GroupTree<T> parent;

    /**
     * This node's own key segment; null for a root made by the no-argument constructor.
     */
    private String key;
    /**
     * Full path key, cached on the first getGroupingNodeKey call and never recomputed.
     */
    private String groupNodekey;
    /**
     * Set only by setKey: a number-derived string on number-level nodes, otherwise the key itself.
     */
    private String sortKey;

    /**
     * First-level children made by insert or insertElement get 0, the same as the root, so the
     * third key segment sits at depth 2.
     */
    private final Integer depth;
    /**
     * Incremented once for each insertElement call that passes through this node, including calls
     * that replace an equal element, so it can exceed the number of distinct elements.
     */
    private Integer childElementCount;

    /**
     * Non-null marks a node that holds elements; insertElement stops descending at such a node.
     */
    private List<T> elements;
    private final List<GroupTree<T>> children;

    /**
     * Creates a root at depth 0 with no parent and no key.
     */
    public GroupTree() {
        parent = null;
        childElementCount = depth = 0;
        children = new ArrayList<>();
    }

    public GroupTree(GroupTree<T> parent) {
        this.parent = parent;
        childElementCount = 0;
        depth = parent.getDepth() + 1;
        children = new ArrayList<>();
    }

    /**
     * Lets the tree builders take depth from the key index instead of parent depth + 1.
     */
    public GroupTree(GroupTree<T> parent, int depth) {
        this.parent = parent;
        childElementCount = 0;
        this.depth = depth;
        children = new ArrayList<>();
    }

    /*  Inserts the elements of each group under the path given by its split key.
     */
    public void initTreeRoot(List<Group> groups) {

        // A key such as "Berlin|Main St|12" becomes a path of three nodes, and the last node takes
        // the group's list.
        for (Group group : groups) {
            insert(group.key.split(GroupingMethod.SEPARATOR_REGEXP), group.orders, 0);
        }
    }

    public void insert(String key, List<T> elementList) {
        insert(key.split(GroupingMethod.SEPARATOR_REGEXP), elementList, 0);
    }

    /**
     * Walks or creates one node per key segment, following only the first child whose key matches
     * exactly. At the end of the path the node's elements are replaced by elementList, not merged.
     */
    public void insert(String[] keys, List<T> elementList, int index) {
        if(index == keys.length) {
            elements = elementList;
        } else {
            for (GroupTree<T> child : children) {
                if (child.key.equals(keys[index])) {
                    child.insert(keys, elementList, index+1);
                    return;
                }
            }
            // The new child takes keys[index] at depth index and recursion continues at index+1.
            GroupTree<T> child = new GroupTree<>(this, index);
            child.setKey(keys[index]);
            child.insert(keys, elementList, index + 1);
            children.add(child);
        }
    }

    /**
     * index is the position of this node's own key, and the root is called with -1 so it looks at
     * keys[0]. The node whose depth equals the last key index becomes the leaf; with three keys
     * that is depth 2. If an element that is equalTo the new one is already there, it is replaced
     * in place; otherwise the new element is appended.
     */
    public void insertElement(String[] keys, T element, int index) {
        childElementCount++;
        if(depth == keys.length - 1 && elements == null) {
            elements = new ArrayList<>();
        }
        // Any existing list, even one set by insert above the last level, stops descent here.
        if(elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                if(elements.get(i).equalTo(element)) {
                    elements.set(i, element);
                    return;
                }
            }
            elements.add(element);
        } else {
            for (GroupTree<T> child : children) {
                if (child.getKey().equals(keys[index+1])) {
                    child.insertElement(keys, element, index+1);
                    return;
                }
            }
            // No child has the next key yet, so a new node is made at depth index+1 and keyed
            // before the element goes into it.
            GroupTree<T> child = new GroupTree<>(this, index+1);
            child.setKey(keys[index+1]);
            child.insertElement(keys, element, index + 1);
            children.add(child);
        }
    }

    /**
     * Follows the child whose key matches the segment for its level and returns the first node
     * that holds a list. It returns null if that list lacks element (checked with equals, not
     * equalTo) or if no child matches. Below the root the index is depth+1, because first-level
     * children share depth 0 with the root.
     */
    public GroupTree<T> findLeafContaining(T element, String[] keys) {
        if(elements != null) return elements.contains(element) ? this : null;
        else {
            for (GroupTree<T> child : children) {
                if(child.getKey().equals(keys[depth + (parent == null ? 0 : 1)]))
                    return child.findLeafContaining(element, keys);
            }
        }
        return null;
    }

    /*  This method resets this group node and all of its children to default values.
     */
    public void reset() {
        // Clears the whole subtree; childElementCount, sortKey and the cached path key keep their
        // values.
        for (GroupTree<T> child : children) {
            child.reset();
        }
        children.clear();
        key = null;
        elements = null;
    }

    /**
     * Appends this node's elements and then each child's, in pre-order, to the caller's list.
     */
    public void getAllChildElements(List<T> current) {
        if(elements != null) {
            current.addAll(elements);
        }
        for(GroupTree<T> child : children) {
            child.getAllChildElements(current);
        }
    }

    /**
     * Joins ancestor keys with SEPARATOR, giving e.g. "Berlin", "Berlin|Main St" and "Berlin|Main
     * St|12" at depths 0, 1 and 2. Nodes at depth 0 use only their own key, so the root yields
     * null. The result is cached, so a later setKey does not change it.
     */
    public String getGroupingNodeKey() {
        if (groupNodekey != null) return groupNodekey;
        else {
            groupNodekey = depth > 0 ? parent.getGroupingNodeKey() + GroupingMethod.SEPARATOR + key : key;
            return groupNodekey;
        }
    }

    /**
     * Collects the path keys of this node and all its descendants in pre-order; called on the
     * root, the first entry is the root's own key.
     */
    public void getAllGroupingKeys(List<String> keys) {

        keys.add(getGroupingNodeKey());

        for (GroupTree<T> child : children) {
            child.getAllGroupingKeys(keys);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;

        // The method comes from the adapter, not from whichever method built this tree.
        GroupingMethod activeGroupingMethod = OrderService.getInstance().getGroupingAdapter().getMethod();

        if((activeGroupingMethod == GroupingMethod.CITY_STREET_NR && depth == 2) ||
                (activeGroupingMethod == GroupingMethod.STREET_NR && depth == 1)) {  // is leaf node

            if(this.key.length() > 0) {

                try {
                    // Numeric keys such as "12" or "12.5" serve as their own sort key.
                    Double.parseDouble(this.key);

                    this.sortKey = key;
                } catch (NumberFormatException e) {
                    try {
                        // A mixed key keeps its leading integer plus the code of the next
                        // character: "12a" gives "12", so the sort key is "12.97". A key like "a"
                        // yields "0"; charAt(1) then throws and the sort key falls back to
                        // Double.MAX_VALUE.
                        String s = tryToCast(this.key);
                        sortKey = s + "." + (int) this.key.charAt(s.length());
                    } catch (Exception exc) {
                        Bugfender.w(WfcApplicationKt.getTAG(this), "GroupTree#setKey wrong housnumber = " + key + ", ex=" + exc);

                        this.sortKey = String.valueOf(Double.MAX_VALUE);
                    }
                }
            } else {
                // Empty keys get Double.MAX_VALUE as a string.
                this.sortKey = String.valueOf(Double.MAX_VALUE);
            }
        } else {
            sortKey = this.key;
        }
    }

    public String getSortKey() {
        return sortKey;
    }

    /**
     * Drops the last character until Integer.parseInt succeeds and returns the parsed value as
     * text, e.g. "12ab", then "12a", then "12", giving "12". An empty string gives "0".
     */
    private String tryToCast(String s) {
        if(s.length() > 0) {
            try {
                return String.valueOf(Integer.parseInt(s));
            } catch (Exception e) {
                return tryToCast(s.substring(0,s.length()-1));
            }
        }else {
            return "0";
        }
    }

    public List<T> getElements() {
        return elements;
    }

    public List<GroupTree<T>> getChildren() {
        return children;
    }

    public Integer getDepth() {
        return depth;
    }

    public Integer getChildElementCount() {
        return childElementCount;
    }

    public void setChildElementCount(Integer childElementCount) {
        this.childElementCount = childElementCount;
    }

    public boolean hasParent() {
        return parent != null;
    }

    public GroupTree<T> getParent() {
        return parent;
    }

    /**
     * Returns the visible nodes below this one in display order: each child, followed by its own
     * visible descendants only when its path key is in the adapter's expanded set. This node
     * itself is not included.
     */
    public List<GroupTree> getAll() {
        List<GroupTree> all = new ArrayList<>();
        for(GroupTree child : children) {
            all.add(child);
            if(OrderService.getInstance().getGroupingAdapter().getExpandedItems().contains(child.getGroupingNodeKey()))
                all.addAll(child.getAll());
        }
        return all;
    }


    /**
     * Finds the leaf whose elements contain order (by equals) and stores its path key as the
     * adapter's active key. On the way back up it adds that key and each ancestor's key to the
     * expanded set, so getAll then shows the whole path. Returns the leaf, or null with nothing
     * changed.
     */
    public GroupTree setSelectedNode(Order order) {
        if(elements != null && elements.contains(order)) {
            GroupingAdapter.activeKey = getGroupingNodeKey();
            OrderService.getInstance().getGroupingAdapter().getExpandedItems().add(getGroupingNodeKey());
            return this;
        }
        for (GroupTree child : getChildren()) {
            GroupTree r;
            if((r = child.setSelectedNode(order)) != null) {
                OrderService.getInstance().getGroupingAdapter().getExpandedItems().add(getGroupingNodeKey());
                return r;
            }
        }
        return null;
    }

    /**
     * Sorts the children with GroupTreeComparator, then each subtree. An exception while sorting
     * one node's children shows a long toast and skips that node's subtrees, while sibling
     * subtrees are still sorted.
     */
    public void sort() {
        try {

            children.sort(new GroupTreeComparator());

            for (GroupTree child : children) {
                child.sort();
            }
        }catch (Exception e) {
            Toast.makeText(
                    AppService.getInstance().getContext(),
                    R.string.grouping_sort_error,
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
