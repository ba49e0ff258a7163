// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.profile;

/** The skin textures of a profile. */
public interface PlayerTextures {
    boolean isEmpty();
}
