// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** A living entity. */
public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    Location getEyeLocation();
    float getBodyYaw();
    void setBodyYaw(float yaw);
    EntityEquipment getEquipment();
    Player getKiller();
    Block getTargetBlockExact(int maxDistance);
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    boolean isClimbing();
    boolean isGliding();
    boolean isSwimming();
    boolean isCollidable();
    void setCollidable(boolean collidable);
    void setAI(boolean ai);
    void setCanPickupItems(boolean pickup);
    void setRemoveWhenFarAway(boolean remove);
    void playHurtAnimation(float yaw);
    void swingMainHand();
    void swingOffHand();
}
