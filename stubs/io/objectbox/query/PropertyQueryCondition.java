// Stand-in for io.objectbox.query.PropertyQueryCondition (objectbox-java): a condition on one property.
package io.objectbox.query;

public interface PropertyQueryCondition<T> extends QueryCondition<T> {
}
