// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block.data;

/** Block data of a two-block-high block. */
public interface Bisected extends BlockData {
    Half getHalf();

    /** Which half. */
    enum Half { TOP, BOTTOM }
}
