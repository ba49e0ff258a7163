package com.jaldevik.ecos.replay;

import java.util.List;

import org.bukkit.util.BoundingBox;

/**
 * Read-only world view used by echo logic.
 */
public interface BlockView {

    /**
     * Positions of the colliding blocks touching {@code box}.
     */
    List<int[]> collisions(BoundingBox box);

    /** The door at the block, or {@code null} when there is no door. */
    Integer doorAt(int x, int y, int z);

    /**
     * The height of the floor within the footprint {@code loX..hiX}, {@code loZ..hiZ}, between
     * {@code minY} and {@code maxY}.
     */
    double floorBetween(double loX, double loZ, double hiX, double hiZ, double minY, double maxY);
}
