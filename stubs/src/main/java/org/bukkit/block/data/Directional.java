// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Block data with a facing. */
public interface Directional extends BlockData {
    BlockFace getFacing();
}
