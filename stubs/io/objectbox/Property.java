// Stand-in for io.objectbox.Property (objectbox-java): one stored property of an entity, as declared
// in the generated X_ classes. Its equal/notEqual conditions are checked by the in-memory store
// against the value stored under this property's id.
package io.objectbox;

import java.io.Serializable;

import io.objectbox.query.PropertyQueryCondition;
import io.objectbox.query.PropertyQueryConditionImpl;

public class Property<T> implements Serializable {

    public final EntityInfo<T> entity;
    public final int ordinal;
    public final int id;
    public final Class<?> type;
    public final String name;
    public final boolean isId;
    public final String dbName;

    public Property(EntityInfo<T> entity, int ordinal, int id, Class<?> type, String name) {
        this(entity, ordinal, id, type, name, false, name);
    }

    public Property(EntityInfo<T> entity, int ordinal, int id, Class<?> type, String name, boolean isId, String dbName) {
        this.entity = entity;
        this.ordinal = ordinal;
        this.id = id;
        this.type = type;
        this.name = name;
        this.isId = isId;
        this.dbName = dbName;
    }

    /** Case-sensitive match; objects whose value is null never match. */
    public PropertyQueryCondition<T> equal(String value) {
        return new PropertyQueryConditionImpl<>(this, value, false);
    }

    public PropertyQueryCondition<T> equal(int value) {
        return new PropertyQueryConditionImpl<>(this, (long) value, false);
    }

    public PropertyQueryCondition<T> equal(long value) {
        return new PropertyQueryConditionImpl<>(this, value, false);
    }

    public PropertyQueryCondition<T> equal(boolean value) {
        return new PropertyQueryConditionImpl<>(this, value, false);
    }

    /** As in ObjectBox, objects whose value is null do not match either. */
    public PropertyQueryCondition<T> notEqual(String value) {
        return new PropertyQueryConditionImpl<>(this, value, true);
    }

    @Override
    public String toString() {
        return "Property \"" + name + "\" (ID: " + id + ")";
    }
}
