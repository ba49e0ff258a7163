// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

/** A read-only copy of a chunk's blocks. */
public interface ChunkSnapshot {
    Material getBlockType(int x, int y, int z);
}
