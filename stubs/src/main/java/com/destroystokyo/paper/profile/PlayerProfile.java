// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package com.destroystokyo.paper.profile;

/** Paper's player profile. */
public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {
    boolean hasTextures();
    @Override PlayerProfile clone();
}
