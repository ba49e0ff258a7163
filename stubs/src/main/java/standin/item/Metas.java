// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package standin.item;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.ItemMeta;

/** Creates item metas by material, and compares and (de)serializes them as plain maps. */
public final class Metas {
    private Metas() {}

    /** A fresh meta of the material's kind; null for air. */
    public static ItemMeta create(Material type) {
        if (type == null || type.isAir()) return null;
        if (type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK) return new BookMetaImpl();
        if (type == Material.PLAYER_HEAD) return new SkullMetaImpl();
        if (type.name().startsWith("LEATHER_")) return new LeatherArmorMetaImpl();
        // Every other material gets plain meta here, while the server gives many materials a meta
        // of their own kind, such as PotionMeta for potions.
        return new MetaImpl();
    }

    public static boolean isEmpty(ItemMeta meta) { return serialize(meta).isEmpty(); }
    /** Equal metas; a missing meta equals an empty one. */
    public static boolean equal(ItemMeta a, ItemMeta b) {
        boolean emptyA = a == null || isEmpty(a), emptyB = b == null || isEmpty(b);
        return emptyA || emptyB ? emptyA && emptyB : a.equals(b);
    }
    public static Map<String, Object> serialize(ItemMeta meta) { return ((MetaImpl) meta).serialize(); }
    public static ItemMeta deserialize(Material type, Map<String, Object> map) {
        MetaImpl meta = (MetaImpl) create(type);
        if (meta != null) meta.load(map);
        return meta;
    }

    /** A map or configuration section as a map with string keys (nested ones converted too); null otherwise. */
    public static Map<String, Object> map(Object value) {
        if (value instanceof ConfigurationSection section) value = section.getValues(false);
        if (!(value instanceof Map<?, ?> raw)) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        raw.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map || v instanceof ConfigurationSection ? map(v) : v));
        return out;
    }
}
