// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.util;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** An axis-aligned box. */
public class BoundingBox implements Cloneable {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox() {}
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) { resize(x1, y1, z1, x2, y2, z2); }

    /** The unit cube of a block. */
    public static BoundingBox of(Block block) {
        return new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1);
    }

    private BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
        return this;
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getCenterX() { return (minX + maxX) / 2; }
    public double getCenterZ() { return (minZ + maxZ) / 2; }

    /**
     * Shrinking past the centre swaps min and max here, so the box grows again; the host stops
     * shrinking where opposite faces meet.
     */
    public BoundingBox expand(double d) { return resize(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d); }
    public BoundingBox shift(double x, double y, double z) { return resize(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }

    /** Max edges are exclusive, as in the host. */
    public boolean contains(Vector v) {
        double x = v.getX(), y = v.getY(), z = v.getZ();
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Slab-method ray trace; null if the ray misses within maxDistance. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        // A zero direction or a negative maxDistance is not refused here; the host throws
        // IllegalArgumentException for either.
        Vector dir = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()}, d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double tMin = Double.NEGATIVE_INFINITY, tMax = Double.POSITIVE_INFINITY;
        int axis = -1;
        boolean neg = false;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (s[i] < lo[i] || s[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - s[i]) / d[i], t2 = (hi[i] - s[i]) / d[i];
            boolean flip = t1 > t2;
            if (flip) { double t = t1; t1 = t2; t2 = t; }
            if (t1 > tMin) { tMin = t1; axis = i; neg = !flip; }
            tMax = Math.min(tMax, t2);
        }
        if (tMin > tMax || tMax < 0) return null;
        // When the ray starts inside the box, this returns the start point with a null face; the
        // host returns the exit point and exit face.
        double t = Math.max(tMin, 0);
        if (t > maxDistance) return null;
        BlockFace face = tMin < 0 || axis < 0 ? null : switch (axis) {
            case 0 -> neg ? BlockFace.WEST : BlockFace.EAST;
            case 1 -> neg ? BlockFace.DOWN : BlockFace.UP;
            default -> neg ? BlockFace.NORTH : BlockFace.SOUTH;
        };
        return new RayTraceResult(start.clone().add(dir.multiply(t)), null, face);
    }

    @Override public BoundingBox clone() {
        try { return (BoundingBox) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
