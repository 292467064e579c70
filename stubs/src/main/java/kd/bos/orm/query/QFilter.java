// Stand-in for the platform base framework's query filter: "=" and "in" on one field of a stored row.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String field;
    private final String op;
    private final Object value;

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        Collection<?> values = "in".equalsIgnoreCase(op) ? (Collection<?>) value : Collections.singleton(value);
        Object actual = row.get(field);
        for (Object v : values) {
            if (actual != null && v != null && actual.toString().equals(v.toString())) {
                return true;
            }
        }
        return false;
    }
}
