/*
 * Writes ImageData objects into the store through a native cursor handle, tagging each field with
 * the property id read from ImageData_ and writing the returned id back onto the object. Factory
 * creates these cursors for the library, and getId reads the id through the shared id getter.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "ImageData".
 */
public final class ImageDataCursor extends Cursor<ImageData> {
    private final static ImageData_.ImageDataIdGetter ID_GETTER = ImageData_.__ID_GETTER;
    /**
     * Property ids are copied from ImageData_ when this class loads, so they follow the ids
     * declared there.
     */
    private final static int __ID_orderId = ImageData_.orderId.id;
    private final static int __ID_processId = ImageData_.processId.id;
    private final static int __ID_stepId = ImageData_.stepId.id;
    private final static int __ID_componentId = ImageData_.componentId.id;
    private final static int __ID_identifier = ImageData_.identifier.id;
    private final static int __ID_file = ImageData_.file.id;
    private final static int __ID_type = ImageData_.type.id;
    private final static int __ID_created = ImageData_.created.id;
    private final static int __ID_modified = ImageData_.modified.id;

    public ImageDataCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ImageData_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(ImageData entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(ImageData entity) {
        String identifier = entity.getIdentifier();
        // A property id of 0 marks a slot as empty, so each null field is sent with id 0 instead
        // of its real id.
        int __id4 = identifier != null ? __ID_identifier : 0;
        String file = entity.getFile();
        int __id5 = file != null ? __ID_file : 0;
        String type = entity.getType();
        int __id6 = type != null ? __ID_type : 0;
        Long orderId = entity.getOrderId();
        int __id1 = orderId != null ? __ID_orderId : 0;
        Long created = entity.getCreated();
        int __id8 = created != null ? __ID_created : 0;
        Long modified = entity.getModified();
        int __id9 = modified != null ? __ID_modified : 0;
        Integer processId = entity.getProcessId();
        int __id2 = processId != null ? __ID_processId : 0;
        Integer stepId = entity.getStepId();
        int __id3 = stepId != null ? __ID_stepId : 0;
        Integer componentId = entity.getComponentId();
        int __id7 = componentId != null ? __ID_componentId : 0;

        // Arguments are grouped by Java type: the three strings, an empty slot (0, null), the
        // three Long fields, the three Integer fields, then zeros. A wrapper is unboxed only when
        // its id is nonzero, since unboxing null throws. For example, with orderId null, __id1 is
        // 0 and the value 0 is sent.
        long __assignedId = collect313311(cursor, entity.getId(), 3,
                __id4, identifier, __id5, file, __id6, type, 0, null, __id1,
                __id1 != 0 ? orderId : 0, __id8, __id8 != 0 ? created : 0, __id9, __id9 != 0 ? modified : 0,
                __id2, __id2 != 0 ? processId : 0, __id3, __id3 != 0 ? stepId : 0, __id7, __id7 != 0 ? componentId : 0,
                0, 0, 0, 0);
        // The object now carries the id under which the store wrote it.
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<ImageData> {
        @Override
        public Cursor<ImageData> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ImageDataCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
