// Stand-in host: an entity in an in-memory world, not the host's own code.
package standin.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pose;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

import standin.StandInServer;
import standin.item.DataContainer;

/** State every entity has; no physics: it stays where it was put. */
public abstract class EntityImpl implements Entity {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final DataContainer data = new DataContainer();
    private final List<EntityImpl> passengers = new ArrayList<>();
    private WorldImpl world;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private Component customName;
    private boolean nameVisible;
    private boolean glowing;
    private boolean gravity = true;
    private boolean silent;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean visibleByDefault = true;
    private int fireTicks;
    private float fallDistance;
    private Pose pose = Pose.STANDING;
    private EntityImpl vehicle;
    private boolean added;
    protected boolean dead;
    protected EntityDamageEvent lastDamage;

    protected EntityImpl(WorldImpl world, Location at, EntityType type) {
        this.world = world;
        this.type = type;
        this.location = at.clone();
        location.setWorld(world);
    }

    public WorldImpl world() { return world; }

    /** Sets the location without events; a location in another world moves the entity there. */
    public void moveTo(Location to) {
        WorldImpl target = to.getWorld() instanceof WorldImpl w ? w : world;
        if (target != world && added) {
            world.removeEntity(this);
            world = target;
            target.addEntity(this);
        }
        world = target;
        location = to.clone();
        location.setWorld(world);
        for (EntityImpl p : passengers) p.moveTo(location.clone().add(0, height(), 0));
        if (this instanceof org.bukkit.entity.Player) world.viewFrom(location);
    }

    /** Called by the world when the entity joins or leaves it. */
    void added(boolean in) { added = in; }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Server getServer() { return StandInServer.get(); }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public Location getLocation(Location into) {
        if (into == null) return null;
        into.setWorld(world);
        into.setX(location.getX()); into.setY(location.getY()); into.setZ(location.getZ());
        into.setYaw(location.getYaw()); into.setPitch(location.getPitch());
        return into;
    }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    /** As on the host, an entity that carries passengers is not teleported. */
    @Override public boolean teleport(Location to) {
        // A passenger stays in its vehicle's passenger list here, though it is moved away; the
        // server dismounts an entity before teleporting it.
        if (dead || !passengers.isEmpty()) return false;
        moveTo(to);
        return true;
    }
    @Override public void setRotation(float yaw, float pitch) {
        location.setYaw(Location.normalizeYaw(yaw));
        location.setPitch(Math.max(-90, Math.min(90, pitch)));
    }

    /** Width and height of the bounding box, by type and pose. */
    protected double width() {
        // Types not listed here or in height() get the player's 0.6 by 1.8 box, whatever their
        // size in the game, such as a chicken's smaller one.
        return switch (type) {
            case PLAYER, MANNEQUIN -> 0.6;
            case ARMOR_STAND, ARROW, SPECTRAL_ARROW, TRIDENT -> 0.5;
            case ITEM -> 0.25;
            case ITEM_DISPLAY, TEXT_DISPLAY, BLOCK_DISPLAY -> 0;
            default -> 0.6;
        };
    }
    protected double height() {
        return switch (type) {
            case PLAYER, MANNEQUIN -> switch (pose) {
                case SNEAKING -> 1.5;
                case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.6;
                case SLEEPING, DYING -> 0.2;
                default -> 1.8;
            };
            case ARMOR_STAND -> 1.975;
            case ARROW, SPECTRAL_ARROW, TRIDENT -> 0.5;
            case ITEM -> 0.25;
            case ITEM_DISPLAY, TEXT_DISPLAY, BLOCK_DISPLAY -> 0;
            default -> 1.8;
        };
    }
    @Override public BoundingBox getBoundingBox() {
        double w = width() / 2, x = location.getX(), y = location.getY(), z = location.getZ();
        return new BoundingBox(x - w, y, z - w, x + w, y + height(), z + w);
    }

    @Override public Pose getPose() { return pose; }
    @Override public void setPose(Pose pose) { this.pose = pose; }
    @Override public void setPose(Pose pose, boolean fixed) { this.pose = pose; }
    @Override public boolean isOnGround() {
        // The game reports the on-ground flag its movement code sets; here only the one block 0.01
        // under the entity's centre counts, so an entity standing mostly over an edge, with its
        // centre above air, reads as not on ground.
        return !world.getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01), location.getBlockZ()).isPassable();
    }
    /**
     * Only a WATER block at the feet counts here; the game also counts waterlogged blocks and
     * water touching any part of the bounding box.
     */
    @Override public boolean isInWater() { return location.getBlock().getType() == Material.WATER; }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return added && !dead; }
    @Override public void remove() {
        dead = true;
        leaveVehicle();
        for (EntityImpl p : List.copyOf(passengers)) p.leaveVehicle();
        if (added) world.removeEntity(this);
    }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public boolean isGlowing() { return glowing; }
    @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }
    @Override public boolean hasGravity() { return gravity; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean isSilent() { return silent; }
    @Override public void setSilent(boolean silent) { this.silent = silent; }
    @Override public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    public boolean isVisibleByDefault() { return visibleByDefault; }

    @Override public boolean addPassenger(Entity passenger) {
        if (!(passenger instanceof EntityImpl p) || p == this || passengers.contains(p)) return false;
        p.leaveVehicle();
        p.vehicle = this;
        passengers.add(p);
        p.moveTo(location.clone().add(0, height(), 0));
        return true;
    }
    @Override public boolean removePassenger(Entity passenger) {
        return passenger instanceof EntityImpl p && p.vehicle == this && p.leaveVehicle();
    }
    @Override public boolean isInsideVehicle() { return vehicle != null; }
    @Override public boolean leaveVehicle() {
        if (vehicle == null) return false;
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamage; }

    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    @Override public String getCustomName() { return customName == null ? null : LegacyComponentSerializer.legacySection().serialize(customName); }
    @Override public void setCustomName(String name) {
        customName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    /** The custom name as plain text, else the type's name ("Armor Stand"). */
    @Override public String getName() {
        if (customName != null) return PlainTextComponentSerializer.plainText().serialize(customName);
        StringBuilder b = new StringBuilder();
        for (String w : type.name().toLowerCase(Locale.ROOT).split("_")) {
            b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }
    @Override public void sendMessage(String message) {}
    /**
     * Always false here; the server answers a non-player entity from each permission's default, so
     * one that defaults to true is granted.
     */
    @Override public boolean hasPermission(String name) { return false; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public boolean equals(Object o) { return o instanceof EntityImpl e && e.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + "{" + getName() + "," + id + "}"; }
}
