// Stand-in for the platform's data row: property values of one entity, read through references by dotted paths.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The values set on this row, by property. */
    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.values.putAll(values);
        return copy;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    /** "employee.id" reads the id of the row that employee references; a deeper path loads that row. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        String property = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object ref = values.get(property);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        if (ref == null || "id".equals(rest)) {
            return ref;
        }
        DynamicObject row = DataStore.loadById(type.getRefEntity(property), ref);
        return row == null ? null : row.get(rest);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return toBoolean(get(path));
    }

    public static boolean toBoolean(Object value) {
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }
}
