package com.jaldevik.ecos.body;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * One fleeting in-world representation of an echo.
 *
 * <p>It exposes exactly the operations the round needs, so the two
 * implementations (Mannequin and ArmorStand) are interchangeable.
 */
public interface EchoBody {

    /** Spawns the body at the location. Returns false if the spawn did not happen. */
    boolean spawn(Location location);

    boolean isSpawned();

    /** The spawned entity, or null before spawning and after removal. */
    Entity entity();

    /** Moves the body to an absolute position. */
    void moveTo(double x, double y, double z, float yaw, float pitch, boolean instant);

    /**
     * The self-test calls moveTo, pose and swing right after spawn, so all three must work on a
     * freshly spawned body.
     */
    void pose(EchoPose pose);

    void swing(Hand hand);

    /** Plays the hurt animation. */
    void hurt(float yaw);

    void equip(EquipmentSlot slot, ItemStack item);

    /** Applies a look: nametag, description, color, glow, frozen. */
    void look(EchoLook look);

    /** Visibility toward one viewer. */
    void setVisibleTo(Player viewer, boolean visible);

    /**
     * The self-test and shutdown call this on any created body and ignore RuntimeExceptions from
     * it.
     */
    void remove();
}
