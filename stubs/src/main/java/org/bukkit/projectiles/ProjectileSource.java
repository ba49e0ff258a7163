// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;
import org.bukkit.util.Vector;

/** Something that can launch projectiles. */
public interface ProjectileSource {
    <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity);
}
