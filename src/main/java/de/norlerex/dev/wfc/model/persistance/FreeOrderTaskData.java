/*
 * Holds one stored free order task as plain fields: a numeric id, an internal id, its data as a
 * string, a creation time and a sync state name. The enum constructor stamps the creation time
 * with System.currentTimeMillis and stores the SyncStateFreeOrderTask constant's name, which
 * SyncStateFreeOrderTask.valueOf maps back. The other constructors copy their values as given.
 */
package de.norlerex.dev.wfc.model.persistance;

import de.norlerex.dev.wfc.enums.SyncStateFreeOrderTask;

/* stores the data of a free order task locally.
 */
public class FreeOrderTaskData {

    /**
     * Stays 0 unless it is set by the first constructor or by setId.
     */
    public long id;

    private long internalId;

    private String data;

    /**
     * Epoch milliseconds when set by the enum constructor; the other constructors may leave it
     * null.
     */
    private Long created;

    private String syncState;

    /**
     * id is unboxed on assignment, so a null id throws NullPointerException.
     */
    public FreeOrderTaskData(Long id, long internalId, String data, Long created,
            String syncState) {
        this.id = id;
        this.internalId = internalId;
        this.data = data;
        this.created = created;
        this.syncState = syncState;
    }

    public FreeOrderTaskData(long internalId, String data, Long created,
            String syncState) {
        this.internalId = internalId;
        this.data = data;
        this.created = created;
        this.syncState = syncState;
    }

    public FreeOrderTaskData(long internalId, String data, SyncStateFreeOrderTask syncStateFreeOrderTask) {
        this.internalId = internalId;
        this.data = data;
        created = System.currentTimeMillis();
        syncState = syncStateFreeOrderTask.name();
    }

    /**
     * Leaves id and internalId at 0 and all other fields null.
     */
    public FreeOrderTaskData() {
    }


    /**
     * Boxes the primitive id, so the result is never null.
     */
    public Long getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    public Long getCreated() {
        return created;
    }

    public String getSyncState() {
        return syncState;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSyncState(String syncState) {
        this.syncState = syncState;
    }

    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }
}
