/*
 * Defines three ways to turn a Groupable's parameters into a grouping key: positions 0-2 for
 * CITY_STREET_NR, 1-2 for STREET_NR and 3-4 for REGION. Each constant gives a flat
 * SEPARATOR-joined key, which group uses as a map key. It also gives the same values as an array,
 * which groupToTree turns into a path of GroupTree nodes. splitKey turns a flat key back into its
 * segments.
 */
package de.norlerex.dev.wfc.model.grouping;

import de.norlerex.dev.wfc.comparators.GroupTreeComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum GroupingMethod {

    CITY_STREET_NR {
        @Override
        public String getKey(Groupable order) {
            String[] parameters = order.getGroupingParameters();
            // Parameters ["Berlin","Main St","12"] give "Berlin|Main St|12"; fewer than three give
            // "", so all such orders share one group.
            return (parameters.length < 3) ? "" : (parameters[0] + SEPARATOR + parameters[1] + SEPARATOR + parameters[2]);
        }

        @Override
        public String[] getKeyParameters(Groupable order) {
            // There is no length check here, so fewer than three parameters throw
            // ArrayIndexOutOfBoundsException.
            String[] parameters = order.getGroupingParameters();
            String[] r = new String[3];
            r[0] = parameters[0]; r[1] = parameters[1]; r[2] = parameters[2];
            return r;
        }
    },
    STREET_NR {
        @Override
        public String getKey(Groupable order) {
            String[] parameters = order.getGroupingParameters();
            return (parameters.length < 3) ? "" : (parameters[1] + SEPARATOR + parameters[2]);
        }

        @Override
        public String[] getKeyParameters(Groupable order) {
            String[] parameters = order.getGroupingParameters();
            String[] r = new String[2];
            r[0] = parameters[1]; r[1] = parameters[2];
            return r;
        }
    },
    REGION {
        @Override
        public String getKey(Groupable order) {
            String[] parameters = order.getGroupingParameters();
            // Needs at least five parameters; otherwise the key is "".
            return (parameters.length < 5) ? "" : (parameters[3] + SEPARATOR + parameters[4]);
        }

        @Override
        public String[] getKeyParameters(Groupable order) {
            String[] parameters = order.getGroupingParameters();
            String[] r = new String[2];
            r[0] = parameters[3]; r[1] = parameters[4];
            return r;
        }
    };

    /* SEPARATOR:        the connection symbol of the parameters of a groups key.
     * SEPARATOR_REGEXP: needed by java ".split" methods,
     *                    as "|" is a special character in regular expressions.
     */
    public static final String SEPARATOR = "|", SEPARATOR_REGEXP = "\\|";

    abstract public String getKey(Groupable order);

    abstract public String[] getKeyParameters(Groupable order);

    /**
     * Buckets orders by getKey in a HashMap, so group order is unspecified while each list keeps
     * input order.
     */
    public Map<String,List<? extends  Groupable>> group(List<? extends Groupable> orders) {
        Map<String,List<? extends Groupable>> groups = new HashMap<>();
        for(Groupable order : orders) {
            String group = getKey(order);
            List list = groups.get(group);
            if(list == null) groups.put(group, list = new ArrayList());
            list.add(order);
        }

        return groups;
    }

    /**
     * Starts insertElement at index -1 so the root matches its children against the first key
     * parameter. Only the first level is sorted here; deeper levels stay in insertion order until
     * GroupTree.sort runs. Node sort keys follow the adapter's active method, not this constant.
     */
    public  GroupTree<? extends  Groupable> groupToTree(List<? extends Groupable> orders) {
        GroupTree tree = new GroupTree();
        for(Groupable order : orders) {
            tree.insertElement(getKeyParameters(order), order, -1);
        }
        tree.getChildren().sort(new GroupTreeComparator());
        return tree;
    }

    /**
     * Reverses the getKey join; "" splits into a single empty segment.
     */
    public String[] splitKey(String key) {
        return key.split(SEPARATOR_REGEXP);
    }

    /**
     * getGroupingParameters is read by position as above. equalTo lets insertElement replace an
     * existing element instead of adding a second copy.
     */
    public interface Groupable {
        String[] getGroupingParameters();

        boolean equalTo(Groupable order);
    }
}
