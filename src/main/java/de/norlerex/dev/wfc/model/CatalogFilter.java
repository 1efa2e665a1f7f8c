/*
 * Gson-mapped filter that limits a catalog entry by branch and by order types. A restriction
 * missing from the JSON leaves its field null, and a null field accepts any value.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CatalogFilter {

    @SerializedName("branch") private Integer branchId;
    @SerializedName("orderTypes") private List<Integer> orderTypeIds;

    /**
     * Example: branch 3 with order types [1, 2] accepts (3, 2) but rejects (3, 5) and (null, 1);
     * with both fields null, every pair matches, including nulls.
     */
    public boolean matches(Integer branchId, Integer orderTypeId) {
        return (
                this.branchId == null || (branchId != null && this.branchId.intValue() == branchId.intValue()))
                && (this.orderTypeIds == null || (orderTypeId != null && this.orderTypeIds.contains(orderTypeId)
        ));
    }

}
