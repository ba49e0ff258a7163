// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** Meta of a player head. */
public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
    void setOwnerProfile(org.bukkit.profile.PlayerProfile profile);
    void setPlayerProfile(com.destroystokyo.paper.profile.PlayerProfile profile);
}
