// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** An entity in a world. */
public interface Entity extends CommandSender, Nameable, PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    Server getServer();
    World getWorld();
    Location getLocation();
    Location getLocation(Location into);
    BoundingBox getBoundingBox();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean teleport(Location location);
    void setRotation(float yaw, float pitch);
    Pose getPose();
    void setPose(Pose pose);
    void setPose(Pose pose, boolean fixed);
    boolean isOnGround();
    boolean isInWater();
    boolean isDead();
    boolean isValid();
    void remove();
    float getFallDistance();
    void setFallDistance(float distance);
    void setFireTicks(int ticks);
    boolean isGlowing();
    void setGlowing(boolean glowing);
    boolean hasGravity();
    void setGravity(boolean gravity);
    void setInvulnerable(boolean invulnerable);
    boolean isPersistent();
    void setPersistent(boolean persistent);
    boolean isSilent();
    void setSilent(boolean silent);
    void setCustomNameVisible(boolean visible);
    void setVisibleByDefault(boolean visible);
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    boolean isInsideVehicle();
    boolean leaveVehicle();
    EntityDamageEvent getLastDamageCause();
}
