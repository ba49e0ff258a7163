/*
 * Static helpers that turn Bukkit locations and blocks into rounded numbers and short strings for
 * stored values and messages, with no state of their own.
 */
package com.jaldevik.ecos.util;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * Small helpers for writing locations into stored values and messages.
 */
public final class Locs {

    private Locs() {}

    /** Rounds to 2 decimals, the precision stored for points and the lobby location. */
    public static double round2(double value) {
        // 12.3456 becomes 12.35. The result stays a double, so callers cast yaw and pitch to float.
        return Math.round(value * 100) / 100.0;
    }

    /** Readable coordinates of a location, "x y z" with 1 decimal; the world is not included. */
    public static String pretty(Location location) {
        // The same form as the editor's point listing, so 12.347 prints as 12.3.
        return (Math.round(location.getX() * 10) / 10.0) + " " + (Math.round(location.getY() * 10) / 10.0) + " "
                + (Math.round(location.getZ() * 10) / 10.0);
    }

    /** The block coordinates as "x,y,z"; the world is not included. */
    public static String blockKey(Block block) {
        // Block coordinates are already integers, so nothing is rounded; equal coordinates in two
        // worlds give the same key.
        return block.getX() + "," + block.getY() + "," + block.getZ();
    }
}
