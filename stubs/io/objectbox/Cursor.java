// Stand-in for io.objectbox.Cursor (objectbox-java), whose native library has no Arm build here.
// The generated XCursor classes extend it and write an entity by calling collect313311 with its
// values in typed slots; here the handle `cursor` names the in-memory Box the values go to.
package io.objectbox;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Cursor<T> implements Closeable {

    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Box<?>> openCursors = new ConcurrentHashMap<>();

    protected final Transaction tx;
    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStoreForEntities;

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
    }

    /** A new handle under which collect313311 finds the box to write to, until the cursor is closed. */
    static long open(Box<?> box) {
        long handle = lastHandle.incrementAndGet();
        openCursors.put(handle, box);
        return handle;
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    @Override
    public void close() {
        openCursors.remove(cursor);
    }

    /**
     * Stores one object: three string slots, one byte array slot, three long slots, three int slots,
     * a float and a double slot, each given with its property id (0 = slot unused). A key of 0 asks
     * for a new id; the id the object is stored under is returned.
     */
    protected static long collect313311(long cursor, long keyIfComplete, int flags,
                                        int idStr1, String valueStr1, int idStr2, String valueStr2,
                                        int idStr3, String valueStr3, int idBA1, byte[] valueBA1,
                                        int idLong1, long valueLong1, int idLong2, long valueLong2,
                                        int idLong3, long valueLong3,
                                        int idInt1, int valueInt1, int idInt2, int valueInt2,
                                        int idInt3, int valueInt3,
                                        int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        // The flags argument is ignored, and each call is stored as one whole object under
        // keyIfComplete. ObjectBox joins the calls of one put, from the call with the first flag
        // to the call with the complete flag, so here the values of an entity that needs more than
        // one call are not joined.
        Box<?> box = openCursors.get(cursor);
        if (box == null) {
            throw new IllegalStateException("Cursor " + cursor + " is not open");
        }
        Map<Integer, Object> values = new HashMap<>();
        slot(values, idStr1, valueStr1);
        slot(values, idStr2, valueStr2);
        slot(values, idStr3, valueStr3);
        slot(values, idBA1, valueBA1);
        slot(values, idLong1, valueLong1);
        slot(values, idLong2, valueLong2);
        slot(values, idLong3, valueLong3);
        slot(values, idInt1, valueInt1);
        slot(values, idInt2, valueInt2);
        slot(values, idInt3, valueInt3);
        slot(values, idFloat1, valueFloat1);
        slot(values, idDouble1, valueDouble1);
        return box.collect(keyIfComplete, values);
    }

    private static void slot(Map<Integer, Object> values, int propertyId, Object value) {
        if (propertyId != 0 && value != null) {
            values.put(propertyId, value);
        }
    }
}
