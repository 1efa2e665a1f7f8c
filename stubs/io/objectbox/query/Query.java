// Stand-in for io.objectbox.query.Query (objectbox-java): runs its condition over the objects of the
// in-memory Box each time it is used, so it sees later puts and removes as the real one does.
package io.objectbox.query;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.objectbox.Box;

public class Query<T> implements Closeable {

    private final Box<T> box;
    private final QueryConditionImpl<T> condition;
    private boolean closed;

    Query(Box<T> box, QueryCondition<T> condition) {
        this.box = box;
        this.condition = (QueryConditionImpl<T>) condition;
    }

    /** Matching objects in id order; an empty list when there is none. */
    public List<T> find() {
        List<T> result = new ArrayList<>();
        for (long id : matchingIds()) {
            T entity = box.get(id);
            if (entity != null) { // unless removed meanwhile by another thread
                result.add(entity);
            }
        }
        return result;
    }

    /** The matching object with the lowest id, or null. */
    public T findFirst() {
        List<T> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return matchingIds().size();
    }

    /** Removes the matching objects and returns how many they were. */
    public long remove() {
        List<Long> ids = matchingIds();
        // Removes one id at a time through Box, not inside one write transaction as the real
        // Query.remove does.
        for (long id : ids) {
            box.remove(id);
        }
        return ids.size();
    }

    @Override
    public void close() {
        // Only sets the flag, whereas the real close also frees the native query.
        closed = true;
    }

    private List<Long> matchingIds() {
        if (closed) {
            throw new IllegalStateException("This query is closed. Build and use a new one.");
        }
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Map<Integer, Object>> entry : box.storedValues().entrySet()) {
            if (condition.matches(entry.getValue())) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }
}
