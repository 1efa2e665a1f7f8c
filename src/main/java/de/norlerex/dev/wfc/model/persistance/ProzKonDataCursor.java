/*
 * Writes ProzKonData objects through ObjectBox: put hands the three string fields, each keyed by a
 * property id read from ProzKonData_, to the native cursor in one call and stores the returned id
 * back on the object.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ProzKonDataCursor extends Cursor<ProzKonData> {

    private final static ProzKonData_.ProzKonDataIdGetter ID_GETTER = ProzKonData_.__ID_GETTER;
    private final static int __ID_branch = ProzKonData_.branch.id;
    private final static int __ID_orderType = ProzKonData_.orderType.id;
    private final static int __ID_jsonPC = ProzKonData_.jsonPC.id;

    public ProzKonDataCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ProzKonData_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ProzKonData entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(ProzKonData entity) {
        // A null field is passed with id 0 instead of its property id; for branch "A", orderType
        // null and jsonPC "x" the ids sent are 2, 0 and 4.
        String branch = entity.getBranch();
        int __id2 = branch != null ? __ID_branch : 0;
        String orderType = entity.getOrderType();
        int __id3 = orderType != null ? __ID_orderType : 0;
        String jsonPC = entity.getJsonPC();
        int __id4 = jsonPC != null ? __ID_jsonPC : 0;

        long __assignedId = collect313311(cursor, entity.getId(), 3, __id2, branch, __id3, orderType, __id4, jsonPC, 0, null, 0, 0, 0, 0, 0, 0, 0, 0,      0, 0, 0, 0, 0, 0, 0, 0);

        // Writes the id from the store onto the entity so the object carries it after the put.
        entity.setId(__assignedId);
        return __assignedId;

    }

    static final class Factory implements CursorFactory<ProzKonData> {

        @Override
        public Cursor<ProzKonData> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ProzKonDataCursor(tx, cursor, boxStore);
        }

    }
}
