// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

import java.util.Locale;

/** A particle effect. */
public enum Particle implements Keyed {
    BLOCK, CRIT, DUST, ELECTRIC_SPARK, LARGE_SMOKE, REVERSE_PORTAL, SCULK_SOUL, SMOKE, WAX_OFF, END_ROD, FLAME, HAPPY_VILLAGER, POOF;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** Colour and size of a {@link #DUST} particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * A null colour is kept here, while Bukkit's constructor rejects it with
         * IllegalArgumentException.
         */
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
