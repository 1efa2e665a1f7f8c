/*
 * Plain holder for one stored process configuration: its id, the branch and order type that select
 * it, and the configuration itself as JSON text, which stays undecoded in this class.
 */
package de.norlerex.dev.wfc.model.persistance;

/**
 * A process configuration stored as JSON for one branch and order type; decoded by getPC in
 * ExtensionsForTables.kt.
 */
public class ProzKonData {

    private long id;

    private String branch;

    private String orderType;

    /**
     * Kept as raw text; nothing here checks that it parses, so a bad value only shows up when it
     * is decoded.
     */
    private String jsonPC;

    /**
     * No-argument constructor for the store to create instances when reading. Leaves id 0, so the
     * first put inserts.
     */
    public ProzKonData() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getJsonPC() {
        return jsonPC;
    }

    public void setJsonPC(String jsonPC) {
        this.jsonPC = jsonPC;
    }
}
