// Stand-in for io.objectbox.query.QueryBuilder (objectbox-java): made by Box.query(condition).
package io.objectbox.query;

import io.objectbox.Box;

public class QueryBuilder<T> {

    private final Box<T> box;
    private final QueryCondition<T> condition;

    public QueryBuilder(Box<T> box, QueryCondition<T> condition) {
        this.box = box;
        this.condition = condition;
    }

    public Query<T> build() {
        // Can be called repeatedly, unlike the real builder, which closes itself on build.
        return new Query<>(box, condition);
    }
}
