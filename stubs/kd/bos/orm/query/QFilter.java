// Stand-in for the platform's query filter: "=", "in" and "not in" on dotted paths, joined with and().
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        // Stored rows hold a reference as the referenced row's id.
        Object actual = row.get(property);
        boolean match;
        if ("=".equals(cp)) {
            match = same(actual, value);
        } else if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            // A row whose value is null passes "not in" here, where SQL NOT IN leaves that row
            // out.
            match = values.stream().anyMatch(v -> same(actual, v)) == "in".equals(cp);
        } else {
            // Other comparisons, such as ">" or "like", throw here; the platform's filter accepts
            // them.
            throw new IllegalArgumentException("Unknown comparison " + cp);
        }
        return match && ands.stream().allMatch(f -> f.test(row));
    }

    private static boolean same(Object actual, Object expected) {
        if (expected instanceof Boolean) {
            return DynamicObject.toBoolean(actual) == (Boolean) expected;
        }
        return actual != null && expected != null && String.valueOf(actual).equals(String.valueOf(expected));
    }
}
