// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/** Turns ConfigurationSerializable objects into maps tagged with their type under "==" and back. */
public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    // Short type names accepted on load besides full class names.
    private static final Map<String, String> ALIASES = Map.of(
            "ItemStack", "org.bukkit.inventory.ItemStack", "PotionEffect", "org.bukkit.potion.PotionEffect");

    private ConfigurationSerialization() {}

    /** The map written for a value: "==" with its class name, then its serialize() entries. */
    public static Map<String, Object> serialize(ConfigurationSerializable value) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Always the full class name; Bukkit writes the class's @SerializableAs alias when it has
        // one, such as ItemStack.
        map.put(SERIALIZED_TYPE_KEY, value.getClass().getName());
        map.putAll(value.serialize());
        return map;
    }

    /**
     * Rebuilds the object a tagged map describes through the type's static deserialize(Map) or
     * valueOf(Map) or its (Map) constructor. An unknown type throws IllegalArgumentException; a
     * type that fails to read its map gives null.
     */
    public static ConfigurationSerializable deserializeObject(Map<?, ?> args) {
        String type = String.valueOf(args.get(SERIALIZED_TYPE_KEY));
        Class<?> c;
        try {
            // Any class name is loaded, not only registered ConfigurationSerializable types as in
            // Bukkit.
            c = Class.forName(ALIASES.getOrDefault(type, type));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Specified class does not exist ('" + type + "')");
        }
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method m = c.getMethod(name, Map.class);
                    if (Modifier.isStatic(m.getModifiers())) return (ConfigurationSerializable) m.invoke(null, args);
                } catch (NoSuchMethodException ignored) {
                    // try the next way
                }
            }
            return (ConfigurationSerializable) c.getConstructor(Map.class).newInstance(args);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + type + " cannot be read from a map");
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Gives null without logging; Bukkit logs the failure first.
            return null;
        }
    }
}
