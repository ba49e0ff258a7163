/*
 * Counts how many (x, z) columns of a box have an air gap with no solid block above it inside the
 * box, using a caller-supplied solidity test.
 */
package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.arena.BlockBox;

/** Counts the columns of a region that are open to the sky. */
final class RoofScan {

    private RoofScan() {}

    /** Whether the block at a position is solid. */
    @FunctionalInterface
    interface Solid {
        boolean solid(int x, int y, int z);
    }

    /**
     * The number of (x, z) columns with a non-solid cell that no solid block covers. A solid
     * column is a wall and counts as closed; so does any column with a roof above its open space,
     * even when the box reaches higher than the roof.
     */
    static int openColumns(BlockBox scan, Solid solid) {
        int open = 0;
        for (int x = scan.minX(); x <= scan.maxX(); x++) {
            for (int z = scan.minZ(); z <= scan.maxZ(); z++) {
                boolean gap = false;
                boolean covered = false;
                // Bottom up: the first solid block above a gap closes the column.
                for (int y = scan.minY(); y <= scan.maxY() && !covered; y++) {
                    // Example, bottom up: solid, air, air, solid opens a gap at the second cell
                    // and is covered at the fourth, so the column is closed. All air stays open.
                    // All solid never opens a gap and counts as closed.
                    if (!solid.solid(x, y, z)) gap = true;
                    else if (gap) covered = true;
                }
                if (gap && !covered) open++;
            }
        }
        return open;
    }
}
