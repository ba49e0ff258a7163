// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is damaged by another; shares EntityDamageEvent's handlers. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;
    private final boolean critical;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage, boolean critical) {
        super(damagee, cause, damage); this.damager = damager; this.critical = critical;
    }

    public Entity getDamager() { return damager; }
    public boolean isCritical() { return critical; }
}
