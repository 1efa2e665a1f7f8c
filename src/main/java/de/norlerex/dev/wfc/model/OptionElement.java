/*
 * Gson-mapped option holder. The empty list created on first read is stored, so items added
 * through the returned list stay in this object.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Option list of a catalog element.
 */
public class OptionElement {

    @SerializedName("options")
    private List<OptionItem> options;

    /**
     * Never null, so callers can hand the list straight to an adapter.
     */
    public List<OptionItem> getOptions() {
        if (options == null) {
            options = new ArrayList<>();
        }
        return options;
    }
}
