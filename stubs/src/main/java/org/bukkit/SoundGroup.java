// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

/** The sounds of a block. */
public interface SoundGroup {
    Sound getBreakSound();
    Sound getPlaceSound();
}
