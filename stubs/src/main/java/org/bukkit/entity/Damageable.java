// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.damage.DamageSource;

/** An entity with health. */
public interface Damageable extends Entity {
    void damage(double amount);
    void damage(double amount, Entity source);
    void damage(double amount, DamageSource source);
    double getHealth();
    void setHealth(double health);
}
