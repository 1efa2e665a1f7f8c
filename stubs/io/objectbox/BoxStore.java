// Stand-in for io.objectbox.BoxStore (objectbox-java), whose native library has no Arm build here.
// Keeps the objects of every registered entity in memory, one Box per entity, for as long as this
// store instance lives; nothing is written to disk.
package io.objectbox;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

public class BoxStore implements Closeable {

    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();
    private volatile boolean closed;

    BoxStore(BoxStoreBuilder builder) {
        for (EntityInfo<?> info : builder.entityInfoList) {
            boxes.put(info.getEntityClass(), newBox(info));
        }
    }

    private <T> Box<T> newBox(EntityInfo<T> info) {
        return new Box<>(this, info);
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            throw new IllegalArgumentException(entityClass + " is not a known entity. Please add it and trigger generation again.");
        }
        return box;
    }

    /** Empties every box. */
    public void removeAllObjects() {
        synchronized (this) {
            for (Box<?> box : boxes.values()) {
                box.removeAll();
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * close only sets the flag, so this store's boxes go on reading and writing afterwards. In
     * ObjectBox, a closed store's boxes throw.
     */
    @Override
    public void close() {
        closed = true;
    }
}
