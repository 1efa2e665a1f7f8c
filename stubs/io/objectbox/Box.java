// Stand-in for io.objectbox.Box (objectbox-java), whose native library has no Arm build here.
// The objects of one entity, kept in memory by the BoxStore. Each stored object is the set of values
// its generated Cursor hands to Cursor.collect313311 on put (property id -> value), so get, getAll
// and queries return new instances filled from those values, and changing an object changes nothing
// stored until it is put again.
package io.objectbox;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryCondition;

public class Box<T> {

    private final BoxStore store;
    private final EntityInfo<T> entityInfo;
    private final Map<Integer, Property<T>> propertiesById = new HashMap<>();
    private final TreeMap<Long, Map<Integer, Object>> objects = new TreeMap<>();
    /** Ids are handed out in ascending order and never reused, not even after a remove. */
    private long lastId;

    Box(BoxStore store, EntityInfo<T> entityInfo) {
        this.store = store;
        this.entityInfo = entityInfo;
        for (Property<T> property : entityInfo.getAllProperties()) {
            propertiesById.put(property.id, property);
        }
    }

    /**
     * Writes the object through its entity's Cursor: an id of 0 inserts it under a new id, which the
     * Cursor sets on the object; any other id replaces the object stored under it.
     */
    public long put(T entity) {
        // Here put works under the store's lock with a new Transaction that is never committed,
        // and it keeps working after the store is closed. ObjectBox puts inside a write
        // transaction that it commits, and it refuses a store that is closed.
        synchronized (store) {
            Cursor<T> cursor = entityInfo.getCursorFactory().createCursor(new Transaction(), Cursor.open(this), store);
            try {
                return cursor.put(entity);
            } finally {
                cursor.close();
            }
        }
    }

    /** Called by Cursor.collect313311 with the values of one put (property id -> value, no nulls). */
    long collect(long id, Map<Integer, Object> values) {
        if (id == 0) {
            id = ++lastId;
        } else if (id > lastId) {
            throw new IllegalArgumentException("ID is higher or equal to internal ID sequence: " + id
                    + " (vs. " + (lastId + 1) + "). Use ID 0 (zero) to insert new objects.");
        }
        Map<Integer, Object> stored = new HashMap<>();
        for (Map.Entry<Integer, Object> value : values.entrySet()) {
            Property<T> property = propertiesById.get(value.getKey());
            if (property == null) {
                throw new IllegalStateException("No property with ID " + value.getKey() + " in " + entityInfo.getEntityName());
            }
            stored.put(property.id, toPropertyType(property.type, value.getValue()));
        }
        stored.put(entityInfo.getIdProperty().id, id);
        objects.put(id, stored);
        return id;
    }

    /** The object stored under the id, or null. */
    public T get(long id) {
        Map<Integer, Object> values;
        synchronized (store) {
            values = objects.get(id);
        }
        return values == null ? null : read(values);
    }

    /** All objects in id order. */
    public List<T> getAll() {
        List<T> all = new ArrayList<>();
        for (Map<Integer, Object> values : storedValues().values()) {
            all.add(read(values));
        }
        return all;
    }

    public long count() {
        synchronized (store) {
            return objects.size();
        }
    }

    public boolean isEmpty() {
        return count() == 0;
    }

    /** Removes the object stored under the id; false when there is none. */
    public boolean remove(long id) {
        synchronized (store) {
            return objects.remove(id) != null;
        }
    }

    /** Removes the object stored under this object's id; false when there is none. */
    public boolean remove(T entity) {
        return remove(entityInfo.getIdGetter().getId(entity));
    }

    /**
     * A null collection throws here. ObjectBox returns without doing anything for a null or empty
     * collection.
     */
    public void remove(Collection<T> entities) {
        synchronized (store) {
            for (T entity : entities) {
                remove(entity);
            }
        }
    }

    public void removeAll() {
        synchronized (store) {
            objects.clear();
        }
    }

    public QueryBuilder<T> query(QueryCondition<T> queryCondition) {
        return new QueryBuilder<>(this, queryCondition);
    }

    /** For Query: a snapshot of the stored values by id, in id order. */
    public Map<Long, Map<Integer, Object>> storedValues() {
        synchronized (store) {
            return new TreeMap<>(objects);
        }
    }

    /** A new instance made with the no-argument constructor, each property field set by name. */
    private T read(Map<Integer, Object> values) {
        try {
            Constructor<T> constructor = entityInfo.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Property<T> property : entityInfo.getAllProperties()) {
                Field field = findField(entity.getClass(), property.name);
                Object value = values.get(property.id);
                if (value == null && field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                field.set(entity, value);
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + entityInfo.getEntityName() + ": " + e, e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /** Turns a Cursor slot value (long, int, String, ...) into the property's type; booleans come as 1/0. */
    private static Object toPropertyType(Class<?> type, Object value) {
        if (type == Boolean.class || type == boolean.class) {
            return value instanceof Boolean ? value : ((Number) value).longValue() != 0;
        } else if (type == Integer.class || type == int.class) {
            return ((Number) value).intValue();
        } else if (type == Long.class || type == long.class) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
