// Stand-in for io.objectbox.query.QueryCondition (objectbox-java).
package io.objectbox.query;

/**
 * Offers no or(), unlike the real interface.
 */
public interface QueryCondition<T> {

    /** Both this and the given condition have to match. */
    QueryCondition<T> and(QueryCondition<T> queryCondition);
}
