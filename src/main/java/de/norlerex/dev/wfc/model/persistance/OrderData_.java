/*
 * Describes the stored OrderData entity to ObjectBox: its entity id and name, the factory that
 * opens OrderDataCursor instances, nine property descriptors and the getter that reads an object's
 * id. Query code can name columns through the static Property fields, and the library reads the
 * same values through the EntityInfo methods. The static constants and the overriding getters
 * describe one entity, so the literals returned by the getters must stay equal to the constants
 * above them.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;

public final class OrderData_ implements EntityInfo<OrderData> {

    public static final String __DB_NAME = "OrderData";

    public static final int __ENTITY_ID = 5;

    public static final String __ENTITY_NAME = "OrderData";

    public static final Class<OrderData> __ENTITY_CLASS = OrderData.class;

    public static final CursorFactory<OrderData> __CURSOR_FACTORY = new OrderDataCursor.Factory();

    /**
     * Declared before the properties on purpose: static fields initialize in source order, so
     * moving this below them would hand each Property a null entity.
     */
    public static final OrderData_ __INSTANCE = new OrderData_();

    /**
     * Arguments are the position in __ALL_PROPERTIES, the property id a cursor reads through .id,
     * the Java type, the name, the id flag and the database name; the id uses primitive long while
     * orderId, created and modified use boxed Long.
     */
    public static final io.objectbox.Property<OrderData>  id = new io.objectbox.Property<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    public static final io.objectbox.Property<OrderData>  orderId = new io.objectbox.Property<>(__INSTANCE, 1, 2, Long.class, "orderId");

    public static final io.objectbox.Property<OrderData>  data = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "data");

    public static final io.objectbox.Property<OrderData>  backupData = new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "backupData");

    public static final io.objectbox.Property<OrderData>  created = new io.objectbox.Property<>(__INSTANCE, 4, 5, Long.class, "created");

    public static final io.objectbox.Property<OrderData>  modified = new io.objectbox.Property<>(__INSTANCE, 5, 6, Long.class, "modified");

    public static final io.objectbox.Property<OrderData>  color = new io.objectbox.Property<>(__INSTANCE, 6, 7, Integer.TYPE, "color");

    public static final io.objectbox.Property<OrderData>  syncStateName = new io.objectbox.Property<>(__INSTANCE, 7, 8, String.class, "syncStateName");

    public static final io.objectbox.Property<OrderData>  done = new io.objectbox.Property<>(__INSTANCE, 8, 9, Boolean.TYPE, "done");

    /**
     * Built as a wildcard array and cast because Java cannot create a generic array directly; the
     * order here must follow each property's first constructor number, 0 through 8.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<OrderData>[] __ALL_PROPERTIES = (io.objectbox.Property<OrderData>[])new io.objectbox.Property<?>[] {
        id,
        orderId,
        data,
        backupData,
        created,
        modified,
        color,
        syncStateName,
        done    };
    public static final io.objectbox.Property<OrderData>  __ID_PROPERTY = id;

    
    @Override
    public String getEntityName() { return "OrderData"; }

    @Override
    public Class<OrderData> getEntityClass() { return OrderData.class; }

    /**
     * Must stay equal to __ENTITY_ID; the two change together.
     */
    @Override
    public int getEntityId() { return 5; }

    @Override
    public String getDbName() { return "OrderData"; }

    @Override
    public io.objectbox.internal.CursorFactory<OrderData> getCursorFactory() { return __CURSOR_FACTORY; }

    @Override
    public io.objectbox.internal.IdGetter<OrderData> getIdGetter() { return OrderData_.__ID_GETTER; } 

    @Override
    public io.objectbox.Property<OrderData>[] getAllProperties() { return __ALL_PROPERTIES; }

    static final OrderDataIdGetter __ID_GETTER = new OrderDataIdGetter();

    static final class OrderDataIdGetter implements io.objectbox.internal.IdGetter<OrderData> {
        @Override
        public long getId(OrderData object) {
            return object.getId();
        }
    }

    @Override
    public io.objectbox.Property<OrderData> getIdProperty() { return __ID_PROPERTY; }
}
