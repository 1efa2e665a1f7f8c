/*
 * Writes ThisAndThat key/value pairs through ObjectBox: put sends both strings with their property
 * ids and the entity id to the native cursor and copies the returned id back onto the object.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ThisAndThatCursor extends Cursor<ThisAndThat> {

    private final static ThisAndThat_.ThisAndThatIdGetter ID_GETTER = ThisAndThat_.__ID_GETTER;
    private final static int __ID_key = ThisAndThat_.key.id;
    private final static int __ID_value = ThisAndThat_.value.id;

    public ThisAndThatCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ThisAndThat_.__INSTANCE, boxStore);
    }

    /**
     * Delegates to the getter shared with ThisAndThat_, so both read the id the same way.
     */
    @Override
    public long getId(ThisAndThat entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(ThisAndThat entity) {
        String key = entity.getKey();
        // Each null string goes out with id 0 instead of its own; a key "k" with a null value
        // sends ids 2 and 0.
        int __id2 = key != null ? __ID_key : 0;
        String value = entity.getValue();
        int __id3 = value != null ? __ID_value : 0;

        long __assignedId = collect313311(cursor, entity.getId(), 3, __id2, key, __id3, value, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0,      0, 0, 0, 0, 0, 0, 0, 0);

        // Keeps the store's id on the entity after the put.
        entity.setId(__assignedId);
        return __assignedId;

    }

    static final class Factory implements CursorFactory<ThisAndThat> {

        @Override
        public Cursor<ThisAndThat> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ThisAndThatCursor(tx, cursor, boxStore);
        }

    }
}
