package com.jaldevik.ecos.replay.dev;

import com.jaldevik.ecos.body.EchoBody;
import com.jaldevik.ecos.body.EchoBodySpec;
import com.jaldevik.ecos.body.EchoLook;
import com.jaldevik.ecos.body.EchoPose;
import com.jaldevik.ecos.body.Hand;
import com.jaldevik.ecos.platform.Platform;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * A simple echo body: a non-persistent armor stand showing the echo's name.
 *
 * <p>The stand is tagged with the echo's id in its persistent data container.
 */
final class DevMarkerBody implements EchoBody {
    private final EchoBodySpec spec;
    private final NamespacedKey tag;
    private ArmorStand stand;

    DevMarkerBody(EchoBodySpec spec, NamespacedKey tag) {
        this.spec = spec;
        this.tag = tag;
    }

    /**
     * Returns false without spawning when the world is null or the chunk is unloaded. Block >> 4
     * gives the chunk coordinate: x=35 gives 2 and x=-1 gives -1.
     */
    @Override
    public boolean spawn(Location at) {
        // Never spawn into an unloaded chunk.
        if (at.getWorld() == null
            || !at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) return false;
        // Setup runs in the spawn callback, so the stand is configured before it enters the world.
        stand = at.getWorld().spawn(at, ArmorStand.class, s -> {
            // Not saved with the chunk, so a leftover stand does not come back after a restart.
            s.setPersistent(false);
            s.setGravity(false);
            s.setArms(true);
            s.setBasePlate(false);
            s.setSilent(true);
            s.setCustomNameVisible(true);
            // The name is null when the spec has no look.
            Platform.get().customName(s, spec.look() == null ? null : spec.look().name());
            // The echo id as a string lets a stand be matched back to its echo.
            s.getPersistentDataContainer().set(tag, PersistentDataType.STRING, spec.echoId().toString());
        });
        return stand.isValid();
    }

    @Override
    public boolean isSpawned() {
        return stand != null && stand.isValid();
    }

    @Override
    public Entity entity() {
        return isSpawned() ? stand : null;
    }

    @Override
    public void moveTo(double x, double y, double z, float yaw, float pitch, boolean instant) {
        if (!isSpawned()) return;
        // Stays in the stand's current world; instant is ignored.
        stand.teleport(new Location(stand.getWorld(), x, y, z, yaw, pitch));
    }

    @Override
    public void pose(EchoPose pose) {
        // Sneaking shows as a small stand; every other pose is full size.
        if (isSpawned()) stand.setSmall(pose == EchoPose.SNEAKING);
    }

    @Override
    public void swing(Hand hand) {
        // Not shown by this body.
    }

    @Override
    public void hurt(float yaw) {
        // Not shown by this body.
    }

    @Override
    public void equip(EquipmentSlot slot, ItemStack item) {
        if (isSpawned()) stand.getEquipment().setItem(slot, item);
    }

    @Override
    public void look(EchoLook look) {
        // A null look changes nothing; a frozen look makes the stand glow.
        if (!isSpawned() || look == null) return;
        Platform.get().customName(stand, look.name());
        stand.setGlowing(look.frozen());
    }

    @Override
    public void setVisibleTo(Player viewer, boolean visible) {
        // Per-player visibility is not supported; the stand is visible to everyone.
    }

    @Override
    public void remove() {
        // The reference is cleared, so later calls do nothing and isSpawned() is false.
        if (stand != null) stand.remove();
        stand = null;
    }
}
