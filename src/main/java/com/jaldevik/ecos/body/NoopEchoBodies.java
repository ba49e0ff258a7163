package com.jaldevik.ecos.body;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The body seam with no body at all. The {@link EchoBody} it creates is inert: it remembers its
 * location but shows no entity.
 */
public final class NoopEchoBodies implements EchoBodies {

    @Override public EchoBody create(final EchoBodySpec spec) { return new NoopEchoBody(spec); }

    @Override public String activeFactory() { return "none"; }

    @Override public SkinRef captureSkin(final Player player) {
        // No texture is read; only the owner name is kept.
        return new SimpleSkin(player.getName(), false);
    }

    @Override public void selfTest() {
    }

    @Override public boolean isEchoEntity(final org.bukkit.entity.Entity entity) {
        // No echo entity ever exists here.
        return false;
    }

    @Override public void spawnStaggered(final EchoBody body, final Location location,
                                         final Consumer<Boolean> done) {
        // Spawns immediately and reports the result, if anyone listens.
        boolean spawned = body.spawn(location);
        if (done != null) {
            done.accept(spawned);
        }
    }

    @Override public int pendingSpawns() {
        // Nothing is ever queued.
        return 0;
    }

    /** A skin reference holding just the owner name and whether a texture exists. */
    public record SimpleSkin(String ownerName, boolean hasTexture) implements SkinRef { }

    /** The inert body: remembers where it notionally is, renders nothing. */
    public static final class NoopEchoBody implements EchoBody {

        private final EchoBodySpec spec;
        private Location location; // null while unspawned (or removed)

        NoopEchoBody(final EchoBodySpec spec) {
            this.spec = spec;
        }

        /** A copy of the current location, or null while unspawned. */
        public Location location() {
            // A copy, so callers cannot move the body by changing the returned Location.
            return this.location == null ? null : this.location.clone();
        }

        @Override public boolean spawn(final Location location) {
            // Kept as a copy so that later changes to the caller's Location do not move the body,
            // and moveTo's setters do not change the caller's object. A null location throws.
            this.location = location.clone();
            return true;
        }

        @Override public boolean isSpawned() {
            return this.location != null;
        }

        @Override public org.bukkit.entity.Entity entity() {
            return null; // there is no live entity
        }

        @Override public void moveTo(final double x, final double y, final double z,
                                     final float yaw, final float pitch, final boolean instant) {
            // Moving an unspawned or removed body makes it spawned again, in the spec's world.
            if (this.location == null) this.location = new Location(this.spec.world(), x, y, z, yaw, pitch);
            else { this.location.setX(x); this.location.setY(y); this.location.setZ(z);
                   this.location.setYaw(yaw); this.location.setPitch(pitch); }
        }

        @Override public void pose(final EchoPose pose) { }

        @Override public void swing(final Hand hand) { }

        @Override public void look(final EchoLook look) { }

        @Override public void hurt(final float yaw) { }

        @Override public void equip(final EquipmentSlot slot, final ItemStack item) { }

        @Override public void setVisibleTo(final Player viewer, final boolean visible) { }

        @Override public void remove() {
            // After removal, isSpawned is false and location() returns null until the next spawn
            // or moveTo.
            this.location = null;
        }
    }
}
