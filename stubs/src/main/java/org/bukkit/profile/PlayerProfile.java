// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.profile;

import java.util.UUID;

/** A (Spigot) player profile: name, id and skin textures. */
public interface PlayerProfile extends Cloneable {
    UUID getUniqueId();
    String getName();
    PlayerTextures getTextures();
    PlayerProfile clone();
}
