package com.jaldevik.ecos.arena;

import org.bukkit.block.data.BlockData;

/**
 * The blocks of an arena's region, captured once. Positions are absolute world coordinates.
 */
public interface ArenaSnapshot {

    /** The captured box (absolute coordinates). */
    BlockBox box();

    /** The captured block state at a position. */
    BlockData at(int x, int y, int z);

    /** The data version of the capturing server. */
    int dataVersion();
}
