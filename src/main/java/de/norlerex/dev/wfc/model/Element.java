/*
 * Holds one catalog entry, made of a category id and a value read through Gson names, plus an
 * optional data type, option and filter list. The filter list decides for which category and
 * filter state the entry is offered.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

import de.norlerex.dev.wfc.enums.DataType;

import java.util.List;

public class Element {
    @SerializedName("catId")
    private final int catId;
    @SerializedName("value")
    private final String value;

    @SerializedName("dataType")
    private DataType dataType;
    @SerializedName("option")
    private OptionElement option;
    @SerializedName("filters")
    private List<CatalogFilter> filters;

    public Element(int catId, String value) {
        this.catId = catId;
        this.value = value;
    }

    /**
     * Returns true when no filter list is set. Otherwise it returns true as soon as one filter
     * matches the given category id and current filter, and false when none does, which includes
     * an empty list.
     */
    public boolean availableFor(Integer catId, Integer currentFilter) {
        if(this.filters == null) {
            return true;
        }

        boolean available = false;
        for(CatalogFilter filter : filters) {
            if(filter.matches(catId, currentFilter)) {
                available = true;
                break;
            }
        }

        return available;
    }

    public int getCatId() {
        return catId;
    }

    public String getValue() {
        return value;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public OptionElement getOption() {
        return option;
    }

    public void setOption(OptionElement option) {
        this.option = option;
    }
}
