/*
 * Describes the MapSettingsData entity to ObjectBox: its name, entity id 4, the id and data
 * properties, and the cursor factory and id getter the library uses. MapSettingsDataCursor reads
 * the data property id from here. The entity id and property ids match those declared for
 * MapSettingsData in MyObjectBox.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "MapSettingsData". Can be used for QueryBuilder and for referencing DB names.
 */
public final class MapSettingsData_ implements EntityInfo<MapSettingsData> {

    public static final String __ENTITY_NAME = "MapSettingsData";
    public static final String __DB_NAME = "MapSettingsData";
    public static final int __ENTITY_ID = 4;
    public static final Class<MapSettingsData> __ENTITY_CLASS = MapSettingsData.class;
    public static final CursorFactory<MapSettingsData> __CURSOR_FACTORY = new MapSettingsDataCursor.Factory();
    static final MapSettingsDataIdGetter __ID_GETTER = new MapSettingsDataIdGetter();
    /**
     * Declared before the Property fields because static initializers run in order, and each
     * Property needs this instance to be non-null.
     */
    public final static MapSettingsData_ __INSTANCE = new MapSettingsData_();
    /**
     * The third argument is the property id (1 for id, 2 for data), the same ids MyObjectBox gives
     * these names. The id property is also flagged as the id.
     */
    public final static Property<MapSettingsData> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<MapSettingsData> data = new Property<>(__INSTANCE, 1, 2, String.class, "data");

    @SuppressWarnings("unchecked")
    public final static Property<MapSettingsData>[] __ALL_PROPERTIES = new Property[]{
            id,
            data
    };

    public final static Property<MapSettingsData> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<MapSettingsData> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<MapSettingsData>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<MapSettingsData> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<MapSettingsData> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<MapSettingsData> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Supplies the id read by MapSettingsDataCursor.getId.
     */
    static final class MapSettingsDataIdGetter implements IdGetter<MapSettingsData> {
        @Override
        public long getId(MapSettingsData object) {
            return object.getId();
        }
    }

}
