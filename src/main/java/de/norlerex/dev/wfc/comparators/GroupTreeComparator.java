/*
 * Orders GroupTree elements either by their sort key or by child count, largest count first,
 * depending on the mode chosen at construction. Each element is cast to GroupTree, so any other
 * element type throws ClassCastException. When both sort keys parse as numbers they are compared
 * numerically; otherwise they are compared as case-insensitive text.
 */
package de.norlerex.dev.wfc.comparators;

import de.norlerex.dev.wfc.model.grouping.GroupTree;
import de.norlerex.dev.wfc.model.grouping.GroupingMethod;

import java.util.Comparator;

public final class GroupTreeComparator<T, S extends GroupingMethod.Groupable> implements Comparator<T> {
    /**
     * Mode 0 selects child-count ordering; any other int passed to the constructor behaves like
     * COMPARE_KEY.
     */
    private static final int COMPARE_COUNT = 0;
    private static final int COMPARE_KEY = 1;

    private final int compareMode;

    /**
     * The no-argument constructor sorts by key.
     */
    public GroupTreeComparator() {
        compareMode = COMPARE_KEY;
    }

    public GroupTreeComparator(int compareMode) {
        this.compareMode = compareMode;
    }

    @Override
    public int compare(T element1, T element2) {
        GroupTree gt1 = (GroupTree) element1;
        GroupTree gt2 = (GroupTree) element2;

        // Numbers are compared first so that "10" follows "9", where text order would put "10"
        // first. If either key fails to parse, both keys are compared as text.
        if (compareMode != COMPARE_COUNT) {
            try {
                double d1 = Double.parseDouble(gt1.getSortKey());
                double d2 = Double.parseDouble(gt2.getSortKey());
                return Double.compare(d1, d2);
            } catch (NumberFormatException nfe) {
                // cannot parse to double, compare as string
                return gt1.getSortKey().compareToIgnoreCase(gt2.getSortKey());
            }
        }

        // groups are sorted by desc. order according to the count of child elements
        return gt2.getChildElementCount().compareTo(gt1.getChildElementCount());
    }
}
