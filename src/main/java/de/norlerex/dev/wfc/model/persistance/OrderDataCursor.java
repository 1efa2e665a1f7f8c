/*
 * Writes OrderData objects into the store through a native cursor handle, tagging each field with
 * the property id read from OrderData_ and storing the returned id back on the object. Factory
 * creates these cursors for the library, and getId reads the id through the shared id getter.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "OrderData".
 */
public final class OrderDataCursor extends Cursor<OrderData> {
    private final static OrderData_.OrderDataIdGetter ID_GETTER = OrderData_.__ID_GETTER;
    private final static int __ID_orderId = OrderData_.orderId.id;
    private final static int __ID_data = OrderData_.data.id;
    private final static int __ID_backupData = OrderData_.backupData.id;
    private final static int __ID_created = OrderData_.created.id;
    private final static int __ID_modified = OrderData_.modified.id;
    private final static int __ID_color = OrderData_.color.id;
    private final static int __ID_syncStateName = OrderData_.syncStateName.id;
    private final static int __ID_done = OrderData_.done.id;

    public OrderDataCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, OrderData_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(OrderData entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(OrderData entity) {
        String data = entity.getData();
        // Only reference-typed fields can be null; each null one is sent with property id 0 so its
        // slot counts as empty.
        int __id3 = data != null ? __ID_data : 0;
        String backupData = entity.getBackupData();
        int __id4 = backupData != null ? __ID_backupData : 0;
        String syncStateName = entity.getSyncStateName();
        int __id8 = syncStateName != null ? __ID_syncStateName : 0;
        Long orderId = entity.getOrderId();
        int __id2 = orderId != null ? __ID_orderId : 0;
        Long created = entity.getCreated();
        int __id5 = created != null ? __ID_created : 0;
        Long modified = entity.getModified();
        int __id6 = modified != null ? __ID_modified : 0;

        // Values are grouped by Java type: the three strings, an empty slot (0, null), the three
        // Long fields, then color and done, then zeros. color and done are primitives, so they
        // always go with their real ids, and done is sent as 1 or 0. A Long is unboxed only when
        // its id is nonzero, so a null modified sends 0.
        long __assignedId = collect313311(cursor, entity.getId(), 3,
                __id3, data, __id4, backupData, __id8, syncStateName, 0, null, __id2,
                __id2 != 0 ? orderId : 0, __id5, __id5 != 0 ? created : 0, __id6, __id6 != 0 ? modified : 0,
                __ID_color, entity.getColor(), __ID_done, entity.isDone() ? 1 : 0, 0, 0, 0, 0, 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<OrderData> {
        @Override
        public Cursor<OrderData> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new OrderDataCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
