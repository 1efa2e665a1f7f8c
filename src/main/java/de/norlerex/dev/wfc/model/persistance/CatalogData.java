/*
 * Persisted catalog row holding a type name, its JSON text and a creation time. The two-argument
 * constructor builds a new row; the empty constructor plus the setters serve reading.
 */
package de.norlerex.dev.wfc.model.persistance;

/**
 * Stores one catalog as Gson JSON under its catalog type name; CatalogDataService keeps one row per
 * type.
 */
public class CatalogData {

    /**
     * Boxed, so a new object has a null id, which the store reads as 0 and replaces on the first put.
     */
    private Long id;

    private String type;

    private String data;

    /**
     * Epoch milliseconds from System.currentTimeMillis. It stays null on an object made by the
     * empty constructor until it is set.
     */
    private Long created;

    /**
     * Stamps the current time as creation time.
     */
    public CatalogData(String type, String data) {
        this.type = type;
        this.data = data;
        this.created = System.currentTimeMillis();
    }

    /**
     * No-argument constructor for the store to create instances when reading.
     */
    public CatalogData() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }
}
