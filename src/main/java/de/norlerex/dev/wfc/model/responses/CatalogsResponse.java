/*
 * Gson fills these fields from the JSON keys catalogs, service and status. Only the catalog list
 * has a getter; service and status are filled but never read here.
 */
package de.norlerex.dev.wfc.model.responses;

import com.google.gson.annotations.SerializedName;

import de.norlerex.dev.wfc.model.Catalog;
import de.norlerex.dev.wfc.model.Service;
import de.norlerex.dev.wfc.model.Status;

import java.util.List;

public class CatalogsResponse {
    @SerializedName("catalogs")
    private List<Catalog> catalogs;

    public List<Catalog> getCatalogs() {
        return catalogs;
    }

    @SerializedName("service")
    private Service service;

    @SerializedName("status")
    private Status status;
}
