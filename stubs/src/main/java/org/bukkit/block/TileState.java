// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

/** A block state backed by a block entity. */
public interface TileState extends BlockState, PersistentDataHolder {
}
