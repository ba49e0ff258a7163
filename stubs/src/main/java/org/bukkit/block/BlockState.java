// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

/** A snapshot of a block's state. */
public interface BlockState {
    Block getBlock();
    BlockData getBlockData();
    int getX();
    int getY();
    int getZ();
    boolean update(boolean force, boolean applyPhysics);
}
