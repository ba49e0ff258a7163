// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A kind of potion effect. */
public abstract class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType SLOWNESS = of("slowness");
    public static final PotionEffectType INVISIBILITY = of("invisibility");
    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType NIGHT_VISION = of("night_vision");
    public static final PotionEffectType GLOWING = of("glowing");

    private final NamespacedKey key;

    protected PotionEffectType(NamespacedKey key) { this.key = key; }

    private static PotionEffectType of(String name) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(name)) {};
        BY_KEY.put(type.key, type);
        return type;
    }
    /**
     * Only the six types declared above are found, and any other key gives null. Bukkit's registry
     * knows every vanilla effect.
     */
    public static PotionEffectType getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return "PotionEffectType[" + key + "]"; }
}
