// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Kinds of entity. */
public enum EntityType implements Keyed {
    PLAYER, MANNEQUIN, ARMOR_STAND, ITEM, ITEM_DISPLAY, TEXT_DISPLAY, BLOCK_DISPLAY, INTERACTION, ARROW, SPECTRAL_ARROW, TRIDENT,
    EXPERIENCE_ORB, FALLING_BLOCK, ITEM_FRAME, GLOW_ITEM_FRAME, PAINTING, ZOMBIE, SKELETON, CREEPER, SPIDER, COW, PIG, SHEEP,
    CHICKEN, VILLAGER, UNKNOWN;

    /**
     * UNKNOWN gets the key minecraft:unknown here; in Bukkit, getKey throws for UNKNOWN.
     */
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
