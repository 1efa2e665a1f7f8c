/*
 * Describes the ImageData entity to ObjectBox: its name, its numeric entity id, the Property
 * objects for its ten fields, and the factory and id getter the library uses to create cursors and
 * read ids. The getters return these static fields. ImageDataCursor reads its property ids from
 * these same Property objects, and those ids match the ones declared for ImageData in MyObjectBox.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "ImageData". Can be used for QueryBuilder and for referencing DB names.
 */
public final class ImageData_ implements EntityInfo<ImageData> {

    public static final String __ENTITY_NAME = "ImageData";
    public static final String __DB_NAME = "ImageData";
    /**
     * Matches the entity id given to ImageData in MyObjectBox.buildEntityImageData.
     */
    public static final int __ENTITY_ID = 3;
    public static final Class<ImageData> __ENTITY_CLASS = ImageData.class;
    public static final CursorFactory<ImageData> __CURSOR_FACTORY = new ImageDataCursor.Factory();
    static final ImageDataIdGetter __ID_GETTER = new ImageDataIdGetter();
    /**
     * Must stay above the Property fields: static fields initialize in declaration order, and each
     * Property receives this instance, which would still be null if it were declared later.
     */
    public final static ImageData_ __INSTANCE = new ImageData_();
    /**
     * The second argument is the position in __ALL_PROPERTIES and the third is the property id.
     * For every field here, that id equals the id MyObjectBox gives the same name. The id property
     * also carries the true flag and a database name.
     */
    public final static Property<ImageData> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<ImageData> orderId = new Property<>(__INSTANCE, 1, 2, Long.class, "orderId");
    public final static Property<ImageData> processId = new Property<>(__INSTANCE, 2, 3, Integer.class, "processId");
    public final static Property<ImageData> stepId = new Property<>(__INSTANCE, 3, 4, Integer.class, "stepId");
    public final static Property<ImageData> componentId = new Property<>(__INSTANCE, 4, 5, Integer.class, "componentId");
    public final static Property<ImageData> identifier = new Property<>(__INSTANCE, 5, 6, String.class, "identifier");
    public final static Property<ImageData> file = new Property<>(__INSTANCE, 6, 7, String.class, "file");
    public final static Property<ImageData> type = new Property<>(__INSTANCE, 7, 8, String.class, "type");
    public final static Property<ImageData> created = new Property<>(__INSTANCE, 8, 9, Long.class, "created");
    public final static Property<ImageData> modified = new Property<>(__INSTANCE, 9, 10, Long.class, "modified");

    /**
     * Listed in the same order as the second constructor argument, 0 through 9.
     */
    @SuppressWarnings("unchecked")
    public final static Property<ImageData>[] __ALL_PROPERTIES = new Property[]{
            id,
            orderId,
            processId,
            stepId,
            componentId,
            identifier,
            file,
            type,
            created,
            modified
    };

    public final static Property<ImageData> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<ImageData> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<ImageData>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ImageData> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<ImageData> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ImageData> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Reads the id through the entity's getter; ImageDataCursor.getId delegates here.
     */
    static final class ImageDataIdGetter implements IdGetter<ImageData> {
        @Override
        public long getId(ImageData object) {
            return object.getId();
        }
    }

}
