// Stand-in for the platform's database: each entity's rows kept in memory, by id.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static Map<String, Map<String, DynamicObject>> tables = new HashMap<>();

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Gives a row without an id a new one; a stored row takes the values set on the saved one. */
    public static synchronized void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Object id = row.getPkValue();
            if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
                row.set("id", newId());
            }
            Map<String, DynamicObject> table = table(row.getDataEntityType().getName());
            DynamicObject stored = table.containsKey(key(row.getPkValue()))
                    ? table.get(key(row.getPkValue())).copy() : new DynamicObject(row.getDataEntityType());
            row.getValues().forEach((k, v) -> stored.set(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
            table.put(key(row.getPkValue()), stored);
        }
    }

    public static synchronized void delete(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            table(row.getDataEntityType().getName()).remove(key(row.getPkValue()));
        }
    }

    /** Copies of the rows that pass every filter, with the selected properties (all where select is null). */
    public static synchronized DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && filter.test(row);
            }
            if (pass) {
                rows.add(select == null ? row.copy() : project(row, select));
            }
        }
        // orderBy is read as one property path, sorted ascending with nulls first; a "desc" or a
        // list of fields, which SQL ORDER BY accepts, is not parsed.
        if (orderBy != null && !orderBy.isEmpty()) {
            rows.sort(Comparator.comparing((DynamicObject r) -> r.get(orderBy), DataStore::compare));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static synchronized DynamicObject loadById(String entity, Object id) {
        DynamicObject row = table(entity).get(key(id));
        return row == null ? null : row.copy();
    }

    /** Every stored row of every entity. */
    public static synchronized List<DynamicObject> allRows() {
        List<DynamicObject> rows = new ArrayList<>();
        tables.values().forEach(t -> t.values().forEach(r -> rows.add(r.copy())));
        return rows;
    }

    public static synchronized Object snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new HashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<String, DynamicObject>>) snapshot;
    }

    private static Map<String, DynamicObject> table(String entity) {
        DynamicObjectType.get(entity);
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static String key(Object id) {
        return String.valueOf(id);
    }

    private static DynamicObject project(DynamicObject row, String select) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
        copy.set("id", row.getPkValue());
        for (String path : select.split(",")) {
            String property = path.trim().split("\\.")[0];
            copy.set(property, row.getValues().get(property));
        }
        return copy;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return a.toString().compareTo(b.toString());
    }
}
