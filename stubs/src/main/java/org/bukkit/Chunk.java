// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.plugin.Plugin;

/** A 16x16 column of a world. */
public interface Chunk extends PersistentDataHolder {
    int getX();
    int getZ();
    World getWorld();
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTemp);
    boolean addPluginChunkTicket(Plugin plugin);
    boolean removePluginChunkTicket(Plugin plugin);
}
