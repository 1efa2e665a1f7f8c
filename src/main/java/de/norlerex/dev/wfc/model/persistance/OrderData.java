/*
 * Holds one stored order record: an order id, the current data string with an optional backup
 * copy, timestamps, a color, a done flag, and the sync state kept as the name of a SyncState
 * constant. isEdited compares data with the backup, and getSyncState and setSyncState convert
 * between the stored name and the enum.
 */
package de.norlerex.dev.wfc.model.persistance;

import de.norlerex.dev.wfc.enums.SyncState;

public class OrderData {
    private long id;

    private Long orderId;

    private String data;
    private String backupData;

    private Long created;
    private Long modified;

    private int color;

    private String syncStateName;

    private boolean done;


    /**
     * Returns false whenever backupData is null; otherwise compares with equals. For example, data
     * "a" with backup "a" gives false, and with backup "b" gives true.
     */
    public boolean isEdited(){
        return this.backupData != null && !this.data.equals(this.backupData);
    }

    /**
     * Stamps created and modified with the same current time in milliseconds and stores only the
     * state's name, so syncState must not be null.
     */
    public OrderData(long orderId, String data, String backupData, int color,
                     SyncState syncState, boolean done){
        this.orderId = orderId;
        this.data = data;
        this.color = color;
        this.syncStateName = syncState.name();
        long now = System.currentTimeMillis();
        this.created = now;
        this.modified = now;
        this.backupData = backupData;
        this.done = done;
    }

    public OrderData(Long id, Long orderId, String data, String backupData, Long created, Long modified, int color,
                     String syncStateName, boolean done) {
        // id is unboxed into the primitive field, so a null id throws NullPointerException.
        this.id = id;
        this.orderId = orderId;
        this.data = data;
        this.backupData = backupData;
        this.created = created;
        this.modified = modified;
        this.color = color;
        this.syncStateName = syncStateName;
        this.done = done;
    }

    /**
     * Leaves all fields at their Java defaults: id 0, color 0, done false, and the rest null.
     */
    public OrderData(){}

    public void setDone(boolean done){
        this.done = done;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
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

    public Long getModified() {
        return modified;
    }

    public void setModified(Long modified) {
        this.modified = modified;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getSyncStateName() {
        return syncStateName;
    }

    public void setSyncStateName(String syncStateName) {
        this.syncStateName = syncStateName;
    }

    public SyncState getSyncState(){
        // Throws IllegalArgumentException unless syncStateName is exactly the name of a SyncState
        // constant, and NullPointerException when it is null.
        return SyncState.valueOf(this.syncStateName);
    }

    public void setSyncState(SyncState state){
        this.syncStateName = state.name();
    }

    public String getBackupData() {
        return backupData;
    }

    public void setBackupData(String backupData) {
        this.backupData = backupData;
    }

    public boolean isDone() {
        return done;
    }

    public boolean getDone() {
        return done;
    }
}
