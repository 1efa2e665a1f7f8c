/*
 * Holds a named value together with a view visibility status that can be changed after creation.
 */
package de.norlerex.dev.wfc.other;

import java.util.ArrayList;
import java.util.List;

public class OrderVisibility {

    private final String name;
    private final String value;
    private ViewVisibilityStatus status;

    public OrderVisibility(String name, String value, ViewVisibilityStatus status) {
        this.name = name;
        this.value = value;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public ViewVisibilityStatus getStatus() {
        return status;
    }

    public void setStatus(ViewVisibilityStatus status) {
        this.status = status;
    }

    /**
     * Builds a fresh, mutable list on each call holding one entry "Sparte" with an empty value and
     * NOT_VISIBLE status, so callers may modify it freely.
     */
    public static List<OrderVisibility> getOrderListWithoutValues() {
        List<OrderVisibility> newList = new ArrayList<>();
        newList.add(new OrderVisibility("Sparte", "", ViewVisibilityStatus.NOT_VISIBLE));
        return newList;
    }
}
