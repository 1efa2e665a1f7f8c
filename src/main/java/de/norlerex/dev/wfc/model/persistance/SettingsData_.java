/*
 * Holds the ObjectBox metadata for SettingsData: entity id 8, its name, the cursor factory, the id
 * and data property descriptors, and the id getter. SettingsDataCursor reads data.id and
 * __ID_GETTER from here, and the library reads the rest through the EntityInfo overrides, whose
 * literals must match the constants.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;

/**
 * Properties for entity "SettingsData". Can be used for QueryBuilder and for referencing DB names.
 */
public final class SettingsData_ implements EntityInfo<SettingsData> {

    public static final String __DB_NAME = "SettingsData";

    public static final int __ENTITY_ID = 8;

    public static final String __ENTITY_NAME = "SettingsData";

    public static final Class<SettingsData> __ENTITY_CLASS = SettingsData.class;

    public static final CursorFactory<SettingsData> __CURSOR_FACTORY = new SettingsDataCursor.Factory();

    /**
     * Must precede the properties, since static fields initialize in source order and each
     * Property needs this instance, not null.
     */
    public static final SettingsData_ __INSTANCE = new SettingsData_();

    public static final io.objectbox.Property<SettingsData>  id = new io.objectbox.Property<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    /**
     * Ordinal 1 places it second in __ALL_PROPERTIES; id 2 is the value SettingsDataCursor passes
     * for a non-null data string.
     */
    public static final io.objectbox.Property<SettingsData>  data = new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "data");

    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<SettingsData>[] __ALL_PROPERTIES = (io.objectbox.Property<SettingsData>[])new io.objectbox.Property<?>[] {
        id,
        data    };
    public static final io.objectbox.Property<SettingsData>  __ID_PROPERTY = id;

    @Override
    public String getEntityName() { return "SettingsData"; }

    @Override
    public Class<SettingsData> getEntityClass() { return SettingsData.class; }

    /**
     * Returns the same 8 as __ENTITY_ID; the two must change together.
     */
    @Override
    public int getEntityId() { return 8; }

    @Override
    public String getDbName() { return "SettingsData"; }

    @Override
    public io.objectbox.internal.CursorFactory<SettingsData> getCursorFactory() { return __CURSOR_FACTORY; }

    @Override
    public io.objectbox.internal.IdGetter<SettingsData> getIdGetter() { return SettingsData_.__ID_GETTER; } 

    @Override
    public io.objectbox.Property<SettingsData>[] getAllProperties() { return __ALL_PROPERTIES; }

    static final SettingsDataIdGetter __ID_GETTER = new SettingsDataIdGetter();

    static final class SettingsDataIdGetter implements io.objectbox.internal.IdGetter<SettingsData> {
        @Override
        public long getId(SettingsData object) {
            return object.getId();
        }
    }

    @Override
    public io.objectbox.Property<SettingsData> getIdProperty() { return __ID_PROPERTY; }

}
