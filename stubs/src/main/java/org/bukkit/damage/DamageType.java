// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.damage;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A kind of damage. */
public interface DamageType extends Keyed {
    /**
     * Only its key is set here, unlike Bukkit's registry entry.
     */
    DamageType PLAYER_ATTACK = () -> NamespacedKey.minecraft("player_attack");
}
