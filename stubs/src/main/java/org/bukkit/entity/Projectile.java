// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A projectile. */
public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
