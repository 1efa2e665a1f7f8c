/*
 * Supplies the ObjectBox metadata for ProzKonData: entity id 7, its name, the factory that opens
 * ProzKonDataCursor, four property descriptors and the id getter that the cursor also uses. The
 * static values and the overriding getters describe the same entity, so a change to one must be
 * copied to the other.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;

/**
 * Properties for entity "ProzKonData". Can be used for QueryBuilder and for referencing DB names.
 */
public final class ProzKonData_ implements EntityInfo<ProzKonData> {

    public static final String __DB_NAME = "ProzKonData";

    public static final int __ENTITY_ID = 7;

    public static final String __ENTITY_NAME = "ProzKonData";

    public static final Class<ProzKonData> __ENTITY_CLASS = ProzKonData.class;

    public static final CursorFactory<ProzKonData> __CURSOR_FACTORY = new ProzKonDataCursor.Factory();

    /**
     * Declared before the properties because static fields initialize in source order; placed
     * after them, each Property would receive a null entity.
     */
    public static final ProzKonData_ __INSTANCE = new ProzKonData_();

    /**
     * The second number is the property id the cursor sends for each field: 2 for branch, 3 for
     * orderType and 4 for jsonPC; the first is the position in __ALL_PROPERTIES.
     */
    public static final io.objectbox.Property<ProzKonData>  id = new io.objectbox.Property<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    public static final io.objectbox.Property<ProzKonData>  branch = new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "branch");

    public static final io.objectbox.Property<ProzKonData>  orderType = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "orderType");

    public static final io.objectbox.Property<ProzKonData>  jsonPC = new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "jsonPC");

    /**
     * Cast from a wildcard array because generic arrays cannot be created; keep entries in ordinal
     * order.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<ProzKonData>[] __ALL_PROPERTIES = (io.objectbox.Property<ProzKonData>[])new io.objectbox.Property<?>[] {
        id,
        branch,
        orderType,
        jsonPC    };
    public static final io.objectbox.Property<ProzKonData>  __ID_PROPERTY = id;

    @Override
    public String getEntityName() { return "ProzKonData"; }

    @Override
    public Class<ProzKonData> getEntityClass() { return ProzKonData.class; }

    @Override
    public int getEntityId() { return 7; }

    @Override
    public String getDbName() { return "ProzKonData"; }

    @Override
    public io.objectbox.internal.CursorFactory<ProzKonData> getCursorFactory() { return __CURSOR_FACTORY; }

    @Override
    public io.objectbox.internal.IdGetter<ProzKonData> getIdGetter() { return ProzKonData_.__ID_GETTER; } 

    @Override
    public io.objectbox.Property<ProzKonData>[] getAllProperties() { return __ALL_PROPERTIES; }

    static final ProzKonDataIdGetter __ID_GETTER = new ProzKonDataIdGetter();

    static final class ProzKonDataIdGetter implements io.objectbox.internal.IdGetter<ProzKonData> {
        @Override
        public long getId(ProzKonData object) {
            return object.getId();
        }
    }

    @Override
    public io.objectbox.Property<ProzKonData> getIdProperty() { return __ID_PROPERTY; }

}
