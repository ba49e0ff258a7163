// Stand-in host: a living entity (health, damage, equipment, effects), not the host's own code.
package standin.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import standin.StandInServer;

/** Health and death, damage events, equipment, potion effects and attributes of a living entity. */
public abstract class LivingEntityImpl extends EntityImpl implements LivingEntity {
    /** Base values of the attributes asked for; others start at 0. */
    private static final Map<String, Double> BASE = Map.of("max_health", 20.0, "movement_speed", 0.1, "attack_damage", 1.0,
            "attack_speed", 4.0, "scale", 1.0, "step_height", 0.6, "gravity", 0.08, "jump_strength", 0.42,
            "safe_fall_distance", 3.0, "block_interaction_range", 4.5);

    private final Map<NamespacedKey, AttributeInstance> attributes = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<PotionEffectType, Integer> effectStart = new HashMap<>();
    private final EntityEquipment equipment = new Equipment();
    private double health = 20;
    private float bodyYaw;
    private boolean collidable = true;
    private boolean ai = true;
    private boolean pickup;
    private boolean removeWhenFarAway;
    private Player killer;

    protected LivingEntityImpl(WorldImpl world, Location at, EntityType type) {
        super(world, at, type);
        bodyYaw = at.getYaw();
    }

    /** Death at 0 health; other entities than players leave the world. */
    protected void died() { remove(); }

    @Override public double getHealth() { return Math.min(health, maxHealth()); }
    @Override public void setHealth(double health) {
        if (health < 0 || health > maxHealth()) throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + maxHealth());
        this.health = health;
        if (health == 0 && !dead) die();
    }
    private double maxHealth() { return attribute(NamespacedKey.minecraft("max_health")).getValue(); }
    private void die() {
        health = 0;
        dead = true;
        died();
    }

    @Override public void damage(double amount) { hurt(amount, null, null); }
    @Override public void damage(double amount, Entity source) { hurt(amount, source, source); }
    @Override public void damage(double amount, DamageSource source) {
        Entity direct = source.getDirectEntity() != null ? source.getDirectEntity() : source.getCausingEntity();
        hurt(amount, direct, source.getCausingEntity());
    }
    /** Fires the damage event, then takes the damage; direct is the damager, causing decides the killer. */
    private void hurt(double amount, Entity direct, Entity causing) {
        // No invulnerability ticks are kept, so every hit lands at once. A server ignores a hit
        // landing during the entity's no-damage ticks unless it deals more than the last one.
        if (dead || isInvulnerable()) return;
        EntityDamageEvent event = direct == null ? new EntityDamageEvent(this, DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(direct, this, direct instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK,
                amount, direct instanceof AbstractArrow a && a.isCritical());
        StandInServer.get().callEvent(event);
        if (!event.isCancelled()) applyDamage(event, causing);
    }
    /** Takes the damage of a fired, uncancelled event (death at 0 health); the damager decides the killer. */
    public void applyDamage(EntityDamageEvent event) {
        applyDamage(event, event instanceof EntityDamageByEntityEvent e ? e.getDamager() : null);
    }
    private void applyDamage(EntityDamageEvent event, Entity causing) {
        if (dead) return;
        lastDamage = event;
        if (causing instanceof Projectile p && p.getShooter() instanceof Entity shooter) causing = shooter;
        if (causing instanceof Player p) killer = p;
        health = Math.max(0, getHealth() - event.getFinalDamage());
        if (health == 0) die();
    }
    /** Alive again at full health (a player respawning). */
    protected void revive() {
        dead = false;
        health = maxHealth();
    }
    @Override public Player getKiller() { return killer; }

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attribute(attribute.getKey()); }
    private AttributeInstance attribute(NamespacedKey key) {
        // Every attribute exists here, and getValue returns only the base value. In Bukkit,
        // getAttribute gives null for an attribute the entity lacks, and the value includes the
        // instance's modifiers.
        return attributes.computeIfAbsent(key, k -> new AttributeInstance() {
            private double base = BASE.getOrDefault(k.getKey(), 0.0);
            @Override public void setBaseValue(double value) { base = value; }
            @Override public double getValue() { return base; }
        });
    }

    /** Eye height above the feet, by type and pose. */
    protected double eyeHeight() {
        if (getType() != EntityType.PLAYER && getType() != EntityType.MANNEQUIN) return height() * 0.85;
        return switch (getPose()) {
            case SNEAKING -> 1.27;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4;
            case SLEEPING, DYING -> 0.2;
            default -> 1.62;
        };
    }
    @Override public Location getEyeLocation() { return getLocation().add(0, eyeHeight(), 0); }
    @Override public float getBodyYaw() { return bodyYaw; }
    @Override public void setBodyYaw(float yaw) { bodyYaw = yaw; }
    @Override public EntityEquipment getEquipment() { return equipment; }

    @Override public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        RayTraceResult hit = world().rayTraceBlocks(eye, eye.getDirection(), maxDistance, FluidCollisionMode.NEVER, false);
        return hit == null ? null : hit.getHitBlock();
    }
    /** Spawns the projectile at the eye, moving with the velocity, this entity its shooter. */
    @Override public <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity) {
        Location at = getEyeLocation().add(0, -0.1, 0);
        if (velocity != null) at.setDirection(velocity);
        return world().spawn(at, type, p -> {
            if (p instanceof ArrowImpl a) a.setShooter(this);
            if (velocity != null) p.setVelocity(velocity);
        });
    }

    @Override public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        effectStart.put(effect.getType(), StandInServer.get().currentTick());
        return true;
    }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); effectStart.remove(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return getActivePotionEffects().stream().anyMatch(e -> e.getType() == type); }
    /** The effects still running, with the ticks they have left. */
    @Override public Collection<PotionEffect> getActivePotionEffects() {
        int now = StandInServer.get().currentTick();
        List<PotionEffect> out = new ArrayList<>();
        for (PotionEffect e : effects.values()) {
            int left = e.getDuration() < 0 ? e.getDuration() : e.getDuration() - (now - effectStart.get(e.getType()));
            if (e.getDuration() < 0 || left > 0) {
                out.add(new PotionEffect(e.getType(), left, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
            }
        }
        return out;
    }

    @Override public boolean isClimbing() {
        Material m = getLocation().getBlock().getType();
        return m == Material.LADDER || m == Material.VINE;
    }
    @Override public boolean isGliding() { return getPose() == org.bukkit.entity.Pose.FALL_FLYING; }
    @Override public boolean isSwimming() { return getPose() == org.bukkit.entity.Pose.SWIMMING; }
    @Override public boolean isCollidable() { return collidable; }
    @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }
    /**
     * AI, item pickup and removal when far away are only stored: nothing moves, picks up or
     * despawns entities here, as a server does.
     */
    @Override public void setAI(boolean ai) { this.ai = ai; }
    @Override public void setCanPickupItems(boolean pickup) { this.pickup = pickup; }
    @Override public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
    /**
     * Empty here; on a server these play the hurt and swing animations to nearby players.
     */
    @Override public void playHurtAnimation(float yaw) {}
    @Override public void swingMainHand() {}
    @Override public void swingOffHand() {}

    /** Equipment by slot; an empty slot reads as air. */
    private static final class Equipment implements EntityEquipment {
        private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

        @Override public ItemStack getItemInMainHand() { return items.getOrDefault(EquipmentSlot.HAND, new ItemStack(Material.AIR)).clone(); }
        @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slot, item, false); }
        @Override public void setItem(EquipmentSlot slot, ItemStack item, boolean silent) {
            if (item == null) items.remove(slot); else items.put(slot, item.clone());
        }
    }
}
