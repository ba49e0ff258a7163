// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package standin.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A map-based persistent data container; numbers read back as the requested number type. */
public final class DataContainer implements PersistentDataContainer {
    /**
     * Only these three primitive types have a name for toMap and fromMap, where the real container
     * stores every PersistentDataType primitive.
     */
    private static final Map<Class<?>, String> TYPES = Map.of(Byte.class, "byte", Integer.class, "int", String.class, "string");

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, type.toPrimitive(value)); }
    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }
    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return values.containsKey(key) && primitive(values.get(key), type.getPrimitiveType()) != null;
    }
    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        P p = primitive(value, type.getPrimitiveType());
        if (p == null) throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(p);
    }
    @Override public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
    public boolean isEmpty() { return values.isEmpty(); }

    public DataContainer copy() {
        DataContainer c = new DataContainer();
        c.values.putAll(values);
        return c;
    }
    /** Each value as a one-entry map from its type name (byte, int, string), so the type survives YAML. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k.toString(), Map.of(TYPES.get(v.getClass()), v)));
        return map;
    }
    public static DataContainer fromMap(Map<String, Object> map) {
        DataContainer c = new DataContainer();
        map.forEach((k, v) -> {
            Map.Entry<String, Object> e = Metas.map(v).entrySet().iterator().next();
            Class<?> type = TYPES.entrySet().stream().filter(t -> t.getValue().equals(e.getKey())).findFirst().orElseThrow().getKey();
            c.values.put(NamespacedKey.fromString(k), primitive(e.getValue(), type));
        });
        return c;
    }

    /** The value as the primitive type; numbers convert (YAML reads bytes back as ints). */
    private static <P> P primitive(Object value, Class<P> type) {
        if (type.isInstance(value)) return type.cast(value);
        if (!(value instanceof Number n)) return null;
        // A stored number converts to a requested byte or integer, where Bukkit's container throws
        // on get, and has gives false, when the stored tag type differs.
        Object v = type == Byte.class ? (Object) n.byteValue() : type == Integer.class ? (Object) n.intValue() : null;
        return v == null ? null : type.cast(v);
    }

    @Override public boolean equals(Object o) { return o instanceof DataContainer d && d.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
