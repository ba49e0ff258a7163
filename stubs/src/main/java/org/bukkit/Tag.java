// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

/** A named set of keyed values; the block tags here are decided from material names. */
public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> ALL_SIGNS = blocks("all_signs", n -> n.endsWith("_SIGN"));
    Tag<Material> WOODEN_BUTTONS = blocks("wooden_buttons", n -> n.endsWith("_BUTTON") && !n.contains("STONE"));
    /**
     * Membership comes only from these name tests, so blocks the game's tag holds, such as
     * seagrass or glow lichen, are missing here.
     */
    Tag<Material> REPLACEABLE = blocks("replaceable", n -> n.endsWith("AIR") || n.equals("WATER") || n.equals("LAVA")
            || n.equals("SHORT_GRASS") || n.equals("TALL_GRASS") || n.endsWith("FERN") || n.equals("DEAD_BUSH")
            || n.equals("VINE") || n.equals("SNOW") || n.endsWith("FIRE") || n.equals("STRUCTURE_VOID"));

    boolean isTagged(T item);

    private static Tag<Material> blocks(String key, Predicate<String> names) {
        Set<Material> values = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) if (m.isBlock() && names.test(m.name())) values.add(m);
        NamespacedKey id = NamespacedKey.minecraft(key);
        return new Tag<>() {
            @Override public NamespacedKey getKey() { return id; }
            @Override public boolean isTagged(Material item) { return values.contains(item); }
        };
    }
}
