package com.jaldevik.ecos.body;

import com.jaldevik.ecos.platform.Platform;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Shared machinery for the body styles.
 *
 * <p>Remembers the pose, the look and the worn equipment of a body, skips
 * teleports when nothing has changed, and puts everything back when the body
 * is spawned again.</p>
 */
abstract class AbstractEchoBody implements EchoBody {

    private static final double MOVE_EPSILON = 0.0001;
    private static final float TURN_EPSILON = 0.05f;

    protected final EchoBodiesImpl owner;
    protected final EchoBodySpec spec;

    /** The spawned entity, or {@code null} while the body is not in the world. */
    protected LivingEntity entity;

    /** The look last given to this body. */
    protected EchoLook look;

    protected EchoPose pose = EchoPose.STANDING;

    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    private final Location scratch = new Location(null, 0, 0, 0);
    private boolean lastJump;

    AbstractEchoBody(EchoBodiesImpl owner, EchoBodySpec spec) {
        this.owner = owner;
        this.spec = spec;
        this.look = spec.look();
    }

    /** Spawns this style's entity at the given location. */
    protected abstract LivingEntity create(Location location);

    /** Applies a pose to the spawned entity. */
    protected abstract void applyPose(EchoPose pose);

    protected abstract void applyLook(EchoLook look);

    protected abstract void applySwing(Hand hand);

    /** Extra entities a style keeps beside the body. */
    protected Entity[] helpers() {
        // This returns a fresh empty array. Callers iterate the result and skip null entries.
        return new Entity[0];
    }

    public EchoBodySpec spec() { return spec; }

    /** The pose the body is currently in. */
    public EchoPose currentPose() { return pose; }

    public EchoLook currentLook() { return look; }

    /** Whether the last move carried a jump. */
    public boolean lastMoveWasJump() { return lastJump; }

    /** The style's name, used in logs and inspection. */
    public abstract String kind();

    @Override
    public boolean spawn(Location location) {
        if (location == null) {
            return false;
        }
        // Removing first means a second spawn never leaves the earlier entity or its helpers
        // behind. Any failure below therefore leaves the body unspawned rather than still showing
        // the old one.
        remove();

        // A location without a world falls back to the spec's world. With neither, the spawn
        // fails.
        World world = location.getWorld() != null ? location.getWorld() : spec.world();
        if (world == null) {
            return false;
        }
        // The location is cloned so that setting the world never changes the caller's location.
        Location at = location.clone();
        at.setWorld(world);
        // Shifting a block coordinate right by 4 gives its chunk coordinate; for example, x = -17
        // gives chunk -2. Spawning never loads a chunk and returns false instead.
        if (!world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
            return false;
        }

        // A failing style is logged once per kind and reported as false rather than thrown.
        try {
            entity = create(at);
        } catch (RuntimeException ex) {
            owner.warnOnce("spawn-" + kind(), "Could not create an echo body (" + kind() + "): " + ex);
            entity = null;
            return false;
        }
        if (entity == null || !entity.isValid()) {
            entity = null;
            return false;
        }

        // The body is tracked only once a valid entity exists.
        owner.track(this);
        Platform.get().bodyYaw(entity, at.getYaw());

        // a body reappearing must look exactly like the one that left
        for (Map.Entry<EquipmentSlot, ItemStack> worn : equipment.entrySet()) {
            setItem(worn.getKey(), worn.getValue());
        }
        // A fresh entity is taken to be standing already, so only other poses need applying.
        if (pose != EchoPose.STANDING) {
            applyPose(pose);
        }
        return true;
    }

    /**
     * Settings every style shares: tagged with the echo id, not persistent,
     * no gravity, no AI, silent and not collidable.
     */
    protected void configureCommon(LivingEntity e) {
        e.setPersistent(false);
        BodyTags.tag(e, spec.echoId());
        e.setGravity(false);
        e.setAI(false);
        e.setCollidable(false);
        e.setSilent(true);
        e.setCanPickupItems(false);
        e.setRemoveWhenFarAway(false);
        e.setInvulnerable(false);
        e.setCustomNameVisible(true);
    }

    @Override public boolean isSpawned() {
        return entity != null && entity.isValid();
    }

    @Override public Entity entity() {
        return isSpawned() ? entity : null;
    }

    @Override
    public void moveTo(double x, double y, double z, float yaw, float pitch, boolean instant) {
        // The jump flag is recorded even while unspawned, so inspection shows the last requested
        // move.
        lastJump = instant;
        if (!isSpawned()) {
            return;
        }

        // The yaw is normalised to -180..180 so it compares with the entity's own; for example,
        // 270 becomes -90.
        float bodyYaw = Location.normalizeYaw(yaw);

        // compare before teleporting: a body given the position it already has
        // must cost nothing
        Location at = entity.getLocation(scratch);
        // getLocation(scratch) refills the one reused Location, so `at` is that shared object and
        // no Location is allocated per move.
        double dx = at.getX() - x;
        double dy = at.getY() - (y + yOffset());
        double dz = at.getZ() - z;
        // A squared distance above 1e-8 means the body is more than 0.0001 blocks from the target.
        boolean moved = dx * dx + dy * dy + dz * dz > 1e-8;
        // Body yaw is checked separately because it can differ from the yaw in the location.
        boolean turned = Math.abs(at.getYaw() - bodyYaw) > TURN_EPSILON
                || Math.abs(at.getPitch() - pitch) > TURN_EPSILON
                || Math.abs(Platform.get().bodyYaw(entity) - bodyYaw) > TURN_EPSILON;
        if (!moved && !turned) {
            return;
        }

        if (moved) {
            // a chunk that is not loaded is a chunk we should not be loading
            if (!at.getWorld().isChunkLoaded((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4)) {
                // When the target chunk is unloaded the whole move is dropped, rotation included,
                // and afterMove does not run.
                return;
            }
            at.setX(x);
            at.setY(y + yOffset());
            at.setZ(z);
            at.setYaw(bodyYaw);
            at.setPitch(pitch);
            teleport(at);
        } else {
            // A turn on the spot only sets the rotation and does not teleport.
            entity.setRotation(bodyYaw, pitch);
        }

        Platform.get().bodyYaw(entity, bodyYaw);
        afterMove(at);
    }

    /** Vertical shift of the entity relative to the recorded position. */
    protected double yOffset() {
        return 0;
    }

    /** Moves the entity; a style whose entity carries another one overrides it. */
    protected void teleport(Location at) {
        entity.teleport(at);
    }

    /** Follow-up a style needs once it has actually moved. */
    protected void afterMove(Location to) {
    }

    @Override
    public void pose(EchoPose pose) {
        // A null pose means STANDING, and an unchanged pose does nothing. A pose set while
        // unspawned is applied on the next spawn.
        EchoPose next = pose == null ? EchoPose.STANDING : pose;
        if (next == this.pose) {
            return;
        }
        this.pose = next;
        if (isSpawned()) {
            applyPose(next);
        }
    }

    @Override
    public void swing(Hand hand) {
        if (isSpawned()) {
            applySwing(hand == null ? Hand.MAIN : hand);
        }
    }

    @Override
    public void hurt(float yaw) {
        if (isSpawned()) {
            entity.playHurtAnimation(yaw);
        }
    }

    @Override
    public void equip(EquipmentSlot slot, ItemStack item) {
        if (slot == null) {
            return;
        }
        // Null and air both mean an empty slot. The item is cloned so that later changes to the
        // caller's stack do not reach the stored copy.
        ItemStack next = item == null || item.getType().isAir() ? null : item.clone();
        if (Objects.equals(equipment.get(slot), next)) {
            return;
        }
        if (next == null) {
            equipment.remove(slot);
        } else {
            equipment.put(slot, next);
        }
        if (isSpawned()) {
            setItem(slot, next);
        }
    }

    public ItemStack equipped(EquipmentSlot slot) {
        ItemStack item = equipment.get(slot);
        // A copy is returned so callers cannot alter the remembered item.
        return item == null ? null : item.clone();
    }

    /**
     * Put an item on the entity; a null item puts back what the style wears
     * by default in that slot.
     */
    protected void setItem(EquipmentSlot slot, ItemStack item) {
        EntityEquipment kit = entity.getEquipment();
        if (kit == null) {
            return;
        }
        try {
            // The third argument makes the change silent.
            kit.setItem(slot, item == null ? defaultItem(slot) : item, true);
        } catch (IllegalArgumentException notHereAndNowhere) {
            // this slot is not one this style wears — stay quiet about it
        }
    }

    protected ItemStack defaultItem(EquipmentSlot slot) {
        return null;
    }

    @Override
    public void look(EchoLook next) {
        if (next == null) {
            return;
        }
        EchoLook previous = look;
        // The look is stored even while unspawned, so the next spawn is built with it.
        look = next;
        if (!isSpawned() || next.equals(previous)) {
            return;
        }
        applyLook(next);
    }

    /** Re-applies the current look whether or not it changed. */
    protected void forceLook() {
        if (look != null && isSpawned()) {
            applyLook(look);
        }
    }

    @Override
    public void setVisibleTo(Player viewer, boolean visible) {
        if (viewer == null || !isSpawned()) {
            return;
        }
        // helpers follow the body's visibility, or they would be left floating alone
        if (visible) {
            viewer.showEntity(owner.plugin(), entity);
            for (Entity helper : helpers()) {
                if (helper != null && helper.isValid()) {
                    viewer.showEntity(owner.plugin(), helper);
                }
            }
        } else {
            viewer.hideEntity(owner.plugin(), entity);
            for (Entity helper : helpers()) {
                if (helper != null && helper.isValid()) {
                    viewer.hideEntity(owner.plugin(), helper);
                }
            }
        }
    }

    @Override
    public void remove() {
        // Helpers are removed even when the body itself is not spawned.
        for (Entity helper : helpers()) {
            if (helper != null) {
                helper.remove();
            }
        }
        if (entity != null) {
            // The body is untracked before its entity goes, mirroring spawn.
            owner.untrack(this);
            entity.remove();
            entity = null;
        }
    }

    /** Components have exactly one right way to be equal, and it is not {@code ==}. */
    protected static boolean sameText(Component a, Component b) {
        return Objects.equals(a, b);
    }

    /** The echo this body belongs to. */
    public UUID echoId() {
        return spec.echoId();
    }
}
