// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** A living entity spawns; shares EntitySpawnEvent's handlers. */
public class CreatureSpawnEvent extends EntitySpawnEvent {
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { super(entity); this.reason = reason; }

    public SpawnReason getSpawnReason() { return reason; }

    /** Why the creature spawned. */
    public enum SpawnReason { NATURAL, SPAWNER, SPAWNER_EGG, EGG, BREEDING, COMMAND, CUSTOM, DEFAULT }
}
