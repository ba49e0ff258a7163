/*
 * Answers the echo body's collision and floor questions by scanning every block that a box or
 * footprint covers and testing the real collision shapes of those blocks. collisions returns the
 * coordinates of each solid block whose shape overlaps the box. floorBetween returns the highest
 * shape top within a height range. doorAt asks the mechanism engine, which is fetched from the
 * supplier on every call and may be null.
 */
package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.mechanism.MechanismEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/**
 * What an echo's body bumps into: the real collision shapes of real blocks.
 */
public final class WorldBlockView implements BlockView {

    /**
     * Subtracted from the max edges so that a box ending exactly on a block boundary does not
     * count the next block, e.g. maxX 3.0 covers blocks up to x=2, not x=3.
     */
    private static final double EPS = 1e-7;

    private final World world;
    /**
     * Read on each call instead of once, so an engine that appears or goes away later is seen;
     * null means there are no mechanisms.
     */
    private final Supplier<MechanismEngine> mechanisms;

    public WorldBlockView(World world, Supplier<MechanismEngine> mechanisms) {
        this.world = world;
        this.mechanisms = mechanisms;
    }

    @Override
    public List<int[]> collisions(BoundingBox box) {
        // Created only on the first hit; with no hits the result is the immutable List.of().
        List<int[]> out = null;
        int x0 = floor(box.getMinX()), x1 = floor(box.getMaxX() - EPS);
        int y0 = floor(box.getMinY()), y1 = floor(box.getMaxY() - EPS);
        int z0 = floor(box.getMinZ()), z1 = floor(box.getMaxZ() - EPS);
        // One block below the box too, clamped to the world's height.
        y0 = Math.max(y0 - 1, world.getMinHeight());
        // The top is capped at getMaxHeight() - 1, the highest block y that getBlockAt can hold.
        y1 = Math.min(y1, world.getMaxHeight() - 1);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    // Air and passable blocks are skipped before their shape is read.
                    if (block.getType().isAir() || block.isPassable()) continue;
                    VoxelShape shape = block.getCollisionShape();
                    // Shapes are block-local, so the box is moved to the block's origin.
                    BoundingBox probe = box.clone().shift(-x, -y, -z);
                    // Example: a box spanning x 5.2 to 5.8 tested at block x=5 becomes 0.2 to 0.8
                    // against the shape's 0 to 1 range.
                    if (shape.overlaps(probe)) {
                        if (out == null) out = new ArrayList<>(2);
                        out.add(new int[] {x, y, z});
                    }
                }
            }
        }
        return out == null ? List.of() : out;
    }

    /** The wired door at this block, or null. */
    @Override
    public Integer doorAt(int x, int y, int z) {
        MechanismEngine engine = mechanisms.get();
        return engine == null ? null : engine.doorAt(x, y, z);
    }

    @Override
    public double floorBetween(double loX, double loZ, double hiX, double hiZ,
                               double minY, double maxY) {
        // NaN means no surface was found, so callers must test the result with Double.isNaN.
        double best = Double.NaN;
        int x0 = floor(loX), x1 = floor(hiX - EPS);
        int z0 = floor(loZ), z1 = floor(hiZ - EPS);
        // Scan from the top down, one block below the lowest height.
        int top = Math.min(floor(maxY), world.getMaxHeight() - 1);
        int bot = Math.max(floor(minY) - 1, world.getMinHeight());
        for (int x = x0; x <= x1; x++) {
        for (int z = z0; z <= z1; z++) {
            for (int y = top; y >= bot; y--) {
                Block block = world.getBlockAt(x, y, z);
                if (block.getType().isAir() || block.isPassable()) continue;
                for (BoundingBox part : block.getCollisionShape().getBoundingBoxes()) {
                    double px0 = x + part.getMinX(), px1 = x + part.getMaxX();
                    double pz0 = z + part.getMinZ(), pz1 = z + part.getMaxZ();
                    // The comparisons are strict, so a part that only touches the footprint's edge
                    // is not counted.
                    if (px1 <= loX || px0 >= hiX || pz1 <= loZ || pz0 >= hiZ) {
                        continue; // outside the footprint we ask about
                    }
                    double surfaceY = y + part.getMaxY();
                    // The EPS margin lets a surface lying exactly on minY or maxY count. If parts
                    // with tops at 64.5 and 65.0 are both in range, the result is 65.0.
                    if (!(surfaceY >= minY - EPS && surfaceY <= maxY + EPS)) continue;
                    if (Double.isNaN(best) || surfaceY > best) best = surfaceY;
                }
            }
        }
        }
        return best;
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
