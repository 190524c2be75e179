// Stand-in for the platform's entity metadata: an entity's name and its properties, a reference naming the entity it points at.
package kd.bos.dataentity.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    static {
        define("bos_user", "name");
    }

    private final String name;
    private final Map<String, String> refEntities = new LinkedHashMap<>();

    private DynamicObjectType(String name) {
        this.name = name;
        refEntities.put("id", "");
    }

    /** Each property is "key", or "key=entity" for a reference to that entity. */
    public static synchronized DynamicObjectType define(String name, String... properties) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String property : properties) {
            String[] parts = property.split("=", 2);
            type.refEntities.put(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
        }
        TYPES.put(name, type);
        return type;
    }

    /** A type not defined by a call is read from the classpath file entity/NAME.properties. */
    public static synchronized DynamicObjectType get(String name) {
        DynamicObjectType type = TYPES.get(name);
        if (type != null) {
            return type;
        }
        InputStream in = DynamicObjectType.class.getClassLoader().getResourceAsStream("entity/" + name + ".properties");
        if (in == null) {
            throw new IllegalArgumentException("No entity " + name);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return define(name, reader.lines().map(String::trim)
                    .filter(l -> !l.isEmpty() && !l.startsWith("#")).toArray(String[]::new));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getName() {
        return name;
    }

    public Set<String> getPropertyNames() {
        return refEntities.keySet();
    }

    /** The entity that the property references, or null where it is no reference. */
    public String getRefEntity(String property) {
        String ref = refEntities.get(property);
        return ref == null || ref.isEmpty() ? null : ref;
    }
}
