/*
 * Writes MapSettingsData objects into the store through a native cursor, sending only the data
 * string tagged with the property id from MapSettingsData_, then stores the returned id back on
 * the object. Factory creates these cursors for the library.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "MapSettingsData".
 */
public final class MapSettingsDataCursor extends Cursor<MapSettingsData> {
    private final static MapSettingsData_.MapSettingsDataIdGetter ID_GETTER = MapSettingsData_.__ID_GETTER;
    private final static int __ID_data = MapSettingsData_.data.id;

    public MapSettingsDataCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MapSettingsData_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(MapSettingsData entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(MapSettingsData entity) {
        String data = entity.getData();
        // A null data string is sent with id 0, which marks its slot as empty.
        int __id1 = data != null ? __ID_data : 0;

        // Every slot after the first string is empty (id 0), because the entity has no field
        // besides its id and data.
        long __assignedId = collect313311(cursor, entity.getId(), 3,
                __id1, data, 0, null, 0, null, 0, null, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<MapSettingsData> {
        @Override
        public Cursor<MapSettingsData> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new MapSettingsDataCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
