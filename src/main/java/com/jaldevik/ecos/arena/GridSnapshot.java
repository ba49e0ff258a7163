package com.jaldevik.ecos.arena;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * A snapshot backed by a {@link BlockGrid}. It keeps one parsed
 * {@link BlockData} per palette entry and hands out a clone of it for every
 * block.
 */
public final class GridSnapshot implements ArenaSnapshot {

    private final BlockBox box;
    private final BlockGrid grid;
    /** One parsed state per palette entry; a clone of the entry is handed out. */
    private final BlockData[] palette;
    /** Palette entries this server could not parse. */
    private final Set<String> unknown;

    /**
     * @param box     the captured region, aligned with the grid's origin
     * @param grid    the captured blocks
     * @param palette the parsed state per palette entry, indexed like the grid's palette
     * @param unknown block states the current server could not parse
     */
    public GridSnapshot(BlockBox box, BlockGrid grid, BlockData[] palette, Set<String> unknown) {
        this.box = box;
        this.grid = grid;
        this.palette = palette;
        // The set is copied, so later changes to the caller's set do not show here. The palette
        // array is not copied.
        this.unknown = Set.copyOf(unknown);
    }

    @Override
    public BlockBox box() {
        return box;
    }

    @Override
    public BlockData at(int x, int y, int z) {
        // A position outside the box reads as air instead of throwing.
        if (!box.contains(x, y, z)) {
            return Material.AIR.createBlockData();
        }
        // World coordinates are shifted to grid-local ones. The shared entry is cloned so a
        // caller's change cannot alter other blocks.
        return palette[grid.idAt(grid.index(x - box.minX(), y - box.minY(), z - box.minZ()))].clone();
    }

    @Override
    public int dataVersion() {
        return grid.dataVersion();
    }

    /** The grid the blocks came from. */
    public BlockGrid grid() {
        return grid;
    }

    /** Block states this server could not parse. */
    public Set<String> unknown() {
        return unknown;
    }
}
