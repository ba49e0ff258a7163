// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A sign's block state. */
public interface Sign extends TileState {
    SignSide getSide(Side side);
    void setWaxed(boolean waxed);
}
