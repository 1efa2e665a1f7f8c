/*
 * Gives ObjectBox the metadata for ThisAndThat: entity id 12, its name, the cursor factory for
 * ThisAndThatCursor, descriptors for id, key and value, and the getter that reads an object's id.
 * The constants and EntityInfo overrides describe the same entity and must agree, and the cursor
 * takes key.id and value.id from here.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;

/**
 * Properties for entity "ThisAndThat". Can be used for QueryBuilder and for referencing DB names.
 */
public final class ThisAndThat_ implements EntityInfo<ThisAndThat> {

    public static final String __DB_NAME = "ThisAndThat";

    public static final int __ENTITY_ID = 12;

    public static final String __ENTITY_NAME = "ThisAndThat";

    public static final Class<ThisAndThat> __ENTITY_CLASS = ThisAndThat.class;

    public static final CursorFactory<ThisAndThat> __CURSOR_FACTORY = new ThisAndThatCursor.Factory();

    /**
     * Must come before the properties: static fields initialize in source order, and a later
     * position would pass each Property a null entity.
     */
    public static final ThisAndThat_ __INSTANCE = new ThisAndThat_();

    public static final io.objectbox.Property<ThisAndThat>  id = new io.objectbox.Property<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    /**
     * Property ids 2 for key and 3 for value are what the cursor sends; the leading 1 and 2 are
     * positions in __ALL_PROPERTIES.
     */
    public static final io.objectbox.Property<ThisAndThat>  key = new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "key");

    public static final io.objectbox.Property<ThisAndThat>  value = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "value");

    /**
     * Cast from a wildcard array since Java forbids generic array creation; entries follow ordinal
     * order.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<ThisAndThat>[] __ALL_PROPERTIES = (io.objectbox.Property<ThisAndThat>[])new io.objectbox.Property<?>[] {
        id,
        key,
        value    };
    public static final io.objectbox.Property<ThisAndThat>  __ID_PROPERTY = id;

    @Override
    public String getEntityName() { return "ThisAndThat"; }

    @Override
    public Class<ThisAndThat> getEntityClass() { return ThisAndThat.class; }

    @Override
    public int getEntityId() { return 12; }

    @Override
    public String getDbName() { return "ThisAndThat"; }

    @Override
    public io.objectbox.internal.CursorFactory<ThisAndThat> getCursorFactory() { return __CURSOR_FACTORY; }

    @Override
    public io.objectbox.internal.IdGetter<ThisAndThat> getIdGetter() { return ThisAndThat_.__ID_GETTER; } 

    @Override
    public io.objectbox.Property<ThisAndThat>[] getAllProperties() { return __ALL_PROPERTIES; }

    static final ThisAndThatIdGetter __ID_GETTER = new ThisAndThatIdGetter();

    static final class ThisAndThatIdGetter implements io.objectbox.internal.IdGetter<ThisAndThat> {
        @Override
        public long getId(ThisAndThat object) {
            return object.getId();
        }
    }

    @Override
    public io.objectbox.Property<ThisAndThat> getIdProperty() { return __ID_PROPERTY; }

}
