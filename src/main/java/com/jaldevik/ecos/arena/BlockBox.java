package com.jaldevik.ecos.arena;

/**
 * A box of blocks; both corners are inclusive block coordinates. The corners
 * may be given in any order, the constructor sorts them per axis.
 */
public record BlockBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    public BlockBox {
        int lowX = Math.min(minX, maxX), lowY = Math.min(minY, maxY), lowZ = Math.min(minZ, maxZ);
        maxX = Math.max(minX, maxX);
        maxY = Math.max(minY, maxY);
        maxZ = Math.max(minZ, maxZ);
        minX = lowX;
        minY = lowY;
        minZ = lowZ;
    }

    public int sizeX() {
        return maxX - minX + 1;
    }

    public int sizeY() {
        return maxY - minY + 1;
    }

    public int sizeZ() {
        return maxZ - minZ + 1;
    }

    /** The number of blocks; long, since a large box overflows an int. */
    public long volume() {
        return (long) sizeX() * sizeY() * sizeZ();
    }

    /** Whether the block at these coordinates lies inside. */
    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** Whether a point in the world lies inside: the far faces are at max + 1. */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX + 1 && y >= minY && y < maxY + 1 && z >= minZ && z < maxZ + 1;
    }

    /** Whether the two boxes share at least one block. */
    public boolean overlaps(BlockBox other) {
        return minX <= other.maxX && other.minX <= maxX
                && minY <= other.maxY && other.minY <= maxY
                && minZ <= other.maxZ && other.minZ <= maxZ;
    }
}
