// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

/** An arrow-like projectile. */
public interface AbstractArrow extends Projectile {
    boolean isCritical();
    void setPickupStatus(PickupStatus status);

    /** Whether players may pick the arrow up. */
    enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
