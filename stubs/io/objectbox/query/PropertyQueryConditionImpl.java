// Stand-in for io.objectbox.query.PropertyQueryConditionImpl (objectbox-java): equal / notEqual on
// one property. Numbers compare by value whatever their width, booleans as booleans, strings
// case-sensitively; a value of another kind (e.g. a string against an int property) never matches,
// and neither does a null (absent) value, for equal as for notEqual.
package io.objectbox.query;

import java.util.Map;

import io.objectbox.Property;

public class PropertyQueryConditionImpl<T> extends QueryConditionImpl<T> implements PropertyQueryCondition<T> {

    private final Property<T> property;
    private final Object value;
    private final boolean not;

    public PropertyQueryConditionImpl(Property<T> property, Object value, boolean not) {
        this.property = property;
        this.value = value;
        this.not = not;
    }

    @Override
    boolean matches(Map<Integer, Object> values) {
        Object stored = values.get(property.id);
        if (stored == null || value == null) {
            return false;
        }
        boolean same;
        if (stored instanceof Number && value instanceof Number) {
            same = ((Number) stored).longValue() == ((Number) value).longValue();
        } else {
            same = stored.equals(value);
        }
        return not != same;
    }
}
