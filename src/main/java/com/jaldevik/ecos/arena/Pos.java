package com.jaldevik.ecos.arena;

import org.bukkit.Location;
import org.bukkit.World;

/** A position with a view direction, independent of any world. */
public record Pos(double x, double y, double z, float yaw, float pitch) {

    /** This position as a location in {@code world}. */
    public Location in(World world) {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
