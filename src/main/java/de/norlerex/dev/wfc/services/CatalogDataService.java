/*
 * Persists catalogs as JSON strings in an ObjectBox box and rebuilds Catalog objects from those
 * records. Writing and reading share one Gson instance with the same Calendar and CatalogType
 * adapters, so stored JSON is read back through the converters that wrote it.
 */
package de.norlerex.dev.wfc.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.norlerex.dev.wfc.converter.CalendarConverter;
import de.norlerex.dev.wfc.converter.CatalogTypeConverter;
import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.model.Catalog;
import de.norlerex.dev.wfc.model.persistance.CatalogData;
import de.norlerex.dev.wfc.model.persistance.CatalogData_;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CatalogDataService {

    /**
     * Created eagerly when the class is first used, so the box store behind
     * DatabaseService.INSTANCE must already be available by then.
     */
    private final static CatalogDataService ourInstance = new CatalogDataService();

    public static CatalogDataService getInstance() {
        return ourInstance;
    }

    private final Box<CatalogData> box;
    private final Gson gson;

    private CatalogDataService() {
        this.box = DatabaseService.INSTANCE.getBoxStore().boxFor(CatalogData.class);
        gson = new GsonBuilder()
                .registerTypeAdapter(Calendar.class, new CalendarConverter())
                .registerTypeAdapter(CatalogType.class, new CatalogTypeConverter())
                .create();
    }

    public void insertOrUpdate(List<Catalog> catalogs) {
        CatalogData catalogData;
        for (Catalog catalog : catalogs) {
            CatalogData buildCatalogData = new CatalogData(catalog.getTypeName(), gson.toJson(catalog));
            // Looks up an existing record by type name. If one exists, its data and timestamp are
            // overwritten so the type keeps a single row. Otherwise the freshly built record is
            // stored.
            catalogData = OrderDataServiceKt.findFirstAndClose(box.query(CatalogData_.type.equal(catalog.getTypeName())));
            if (catalogData != null) {
                catalogData.setData(buildCatalogData.getData());
                catalogData.setCreated(System.currentTimeMillis());
                box.put(catalogData);
            } else {
                box.put(buildCatalogData);
            }
        }
    }

    public List<Catalog> getCatalogs() {
        List<CatalogData> catalogDataList = this.box.getAll();
        List<Catalog> catalogs = new ArrayList<>();
        for (CatalogData catalogData : catalogDataList) {
            // Each record becomes one Catalog, in the order the box returns them; no filtering by
            // type happens here.
            Catalog catalog = gson.fromJson(catalogData.getData(), Catalog.class);
            catalogs.add(catalog);
        }
        return catalogs;
    }
}
