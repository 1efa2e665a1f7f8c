/*
 * Gson-mapped option whose toString returns the raw value, which is null when the JSON has none.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

/**
 * One selectable option of a catalog element; dropdowns show it through toString.
 */
public class OptionItem {

    @SerializedName("value")
    private String value;

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
