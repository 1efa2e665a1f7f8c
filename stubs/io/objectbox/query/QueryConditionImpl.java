// Stand-in for io.objectbox.query.QueryConditionImpl (objectbox-java): the base of the conditions of
// the in-memory store, each testing the stored values of one object (property id -> value).
package io.objectbox.query;

import java.util.Map;

public abstract class QueryConditionImpl<T> implements QueryCondition<T> {

    /**
     * Tests one object's stored values, where the real base applies conditions to a native
     * QueryBuilder.
     */
    abstract boolean matches(Map<Integer, Object> values);

    @Override
    public QueryCondition<T> and(QueryCondition<T> queryCondition) {
        final QueryConditionImpl<T> left = this;
        final QueryConditionImpl<T> right = (QueryConditionImpl<T>) queryCondition;
        return new QueryConditionImpl<T>() {
            @Override
            boolean matches(Map<Integer, Object> values) {
                return left.matches(values) && right.matches(values);
            }
        };
    }
}
