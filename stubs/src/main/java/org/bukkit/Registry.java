// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.attribute.Attribute;

/** Keyed game objects by key. */
public interface Registry<T extends Keyed> {
    /**
     * Only these keys resolve in this stub, and any other key gives null, though the real registry
     * holds more attributes, such as armor_toughness.
     */
    Registry<Attribute> ATTRIBUTE = of(List.of("max_health", "movement_speed", "attack_damage", "attack_speed", "armor",
            "knockback_resistance", "scale", "step_height", "gravity", "jump_strength", "safe_fall_distance",
            "fall_damage_multiplier", "follow_range", "luck", "block_interaction_range", "entity_interaction_range"),
            key -> () -> key);

    T get(NamespacedKey key);

    private static <T extends Keyed> Registry<T> of(List<String> names, Function<NamespacedKey, T> make) {
        Map<NamespacedKey, T> map = new HashMap<>();
        for (String n : names) map.put(NamespacedKey.minecraft(n), make.apply(NamespacedKey.minecraft(n)));
        return map::get;
    }
}
