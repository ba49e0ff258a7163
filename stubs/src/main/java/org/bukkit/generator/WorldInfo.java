// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.generator;

import java.util.UUID;

/** Basic facts about a world. */
public interface WorldInfo {
    String getName();
    UUID getUID();
    int getMinHeight();
    int getMaxHeight();
}
