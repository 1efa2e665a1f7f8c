/*
 * Writes SettingsData objects through ObjectBox, sending the single data string and the entity id
 * in one native call and keeping the id that comes back.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class SettingsDataCursor extends Cursor<SettingsData> {

    private final static SettingsData_.SettingsDataIdGetter ID_GETTER = SettingsData_.__ID_GETTER;
    private final static int __ID_data = SettingsData_.data.id;

    public SettingsDataCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SettingsData_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(SettingsData entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(SettingsData entity) {
        String data = entity.getData();
        // When data is null it goes out with id 0 rather than 2, the data property's id.
        int __id2 = data != null ? __ID_data : 0;

        long __assignedId = collect313311(cursor, entity.getId(), 3, __id2, data, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0,      0, 0, 0, 0, 0, 0, 0, 0);

        // Stores the returned id on the object, so it holds the id the store assigned.
        entity.setId(__assignedId);
        return __assignedId;

    }

    static final class Factory implements CursorFactory<SettingsData> {

        @Override
        public Cursor<SettingsData> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SettingsDataCursor(tx, cursor, boxStore);
        }

    }
}
