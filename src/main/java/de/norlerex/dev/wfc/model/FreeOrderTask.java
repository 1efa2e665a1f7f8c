/*
 * Holds one free order task kept by the app, with a fixed internal id and creator, editable text
 * and date fields, the linked order, a sync state and stored image paths. The constructor stores
 * every argument as given, including the reference to the image list. Apart from the accessors,
 * deleteImages removes the files named in the path list. equals and hashCode define identity by
 * the creator, the editable content and the order number, and leave out the ids, sync state and
 * images.
 */
package de.norlerex.dev.wfc.model;

import com.bugfender.sdk.Bugfender;

import de.norlerex.dev.wfc.enums.SyncStateFreeOrderTask;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class FreeOrderTask {
    /**
     * Fixed at construction and not used in equals, so two tasks with different internal ids but
     * the same content compare equal.
     */
    private final long internalId;
    /**
     * Must not be null: equals and hashCode call methods on it directly and would throw.
     */
    private final String creator;

    private String description;
    private String name;
    private String comment;
    private Calendar startDate;
    private Calendar dueDate;
    private Calendar followUpDate;
    private String orderNo;
    private String orderId;
    private SyncStateFreeOrderTask syncState;
    /**
     * Boxed so it can be null when the task is built; setImageId takes a primitive, so the setter
     * cannot reset it to null.
     */
    private Long imageId;
    private List<String> images;

    public FreeOrderTask(long internalId, String creator, String description, String name, String comment, Calendar startDate, Calendar dueDate, Calendar followUpDate, String orderNo, String orderId, SyncStateFreeOrderTask syncState, Long imageId, List<String> images) {
        this.internalId = internalId;
        this.creator = creator;
        this.description = description;
        this.name = name;
        this.comment = comment;
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.followUpDate = followUpDate;
        this.orderNo = orderNo;
        this.orderId = orderId;
        this.syncState = syncState;
        this.imageId = imageId;
        this.images = images;
    }


    /**
     * Requires a non-null image list. Each path is handled in its own try, so an exception for one
     * path is logged to Bugfender and the loop goes on with the next path. The paths stay in the
     * list after the files are deleted.
     */
    public void deleteImages() {

        images.stream().forEach(path -> {
            try {
                File fl = new File(path);
                fl.delete();
            } catch (Exception e) {
                Bugfender.e(WfcApplicationKt.getTAG(this), "FreeOrderTask#deleteImages - Probleme beim Löschen der Bilder zum Auftrag, ex=" + e);
            }
        });

    }

    public String getCreator() {
        return creator;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public Calendar getDueDate() {
        return dueDate;
    }

    public Calendar getFollowUpDate() {
        return followUpDate;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public SyncStateFreeOrderTask getSyncState() {
        return syncState;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public void setDueDate(Calendar dueDate) {
        this.dueDate = dueDate;
    }

    public void setFollowUpDate(Calendar followUpDate) {
        this.followUpDate = followUpDate;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setSyncState(SyncStateFreeOrderTask syncState) {
        this.syncState = syncState;
    }

    public long getInternalId() {
        return internalId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }


    public Long getImageId() {
        return imageId;
    }

    public void setImageId(long id) {
        this.imageId = id;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    /**
     * Prints the name under the label designation and leaves out orderId, imageId and images.
     */
    @Override
    public String toString() {
        return "FreeOrderTask{" +
                "id = " + internalId +
                ", creator='" + creator + '\'' +
                ", description='" + description + '\'' +
                ", designation='" + name + '\'' +
                ", comment=" + comment +
                ", startDate=" + startDate +
                ", dueDate=" + dueDate +
                ", followUp=" + followUpDate +
                ", orderNo='" + orderNo + '\'' +
                ", syncState=" + syncState +
                '}';
    }

    /**
     * Compares the creator, description, name, comment, the three dates and orderNo;
     * Objects.equals lets every one of these except the creator be null on both sides. Calendar
     * equality also compares calendar settings, not only the point in time.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FreeOrderTask that = (FreeOrderTask) o;

        if (!creator.equals(that.creator)) return false;
        if (!Objects.equals(this.description, that.description)) return false;
        if (!Objects.equals(this.name, that.name)) return false;
        if (!Objects.equals(this.comment, that.comment)) return false;
        if (!Objects.equals(this.startDate, that.startDate)) return false;
        if (!Objects.equals(this.dueDate, that.dueDate)) return false;
        if (!Objects.equals(this.followUpDate, that.followUpDate)) return false;
        return Objects.equals(this.orderNo, that.orderNo);
    }

    /**
     * Hashes the same fields as equals, using the usual multiplier 31 and 0 for nulls, which keeps
     * it consistent with equals. These fields all have setters, so changing one while the task
     * sits in a hash-based collection changes its hash.
     */
    @Override
    public int hashCode() {
        int result = creator.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
        result = 31 * result + (dueDate != null ? dueDate.hashCode() : 0);
        result = 31 * result + (followUpDate != null ? followUpDate.hashCode() : 0);
        result = 31 * result + (orderNo != null ? orderNo.hashCode() : 0);
        return result;
    }
}
