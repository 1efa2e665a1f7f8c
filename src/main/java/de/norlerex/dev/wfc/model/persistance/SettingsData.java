/*
 * Plain holder for the general settings record: an id for the object store and all settings as one
 * string, read and written only through its getters and setters.
 */
package de.norlerex.dev.wfc.model.persistance;

/**
 * The settings, kept as one data string.
 */
public class SettingsData {

    private long id;

    private String data;

    /**
     * No-argument constructor for the store to create instances when reading. Leaves id 0, so the
     * first put inserts.
     */
    public SettingsData() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
