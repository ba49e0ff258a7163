// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Paper: fired after a player has respawned. */
public class PlayerPostRespawnEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Holds only the player; Paper's event also has the respawn location and a bed-spawn flag.
     */
    public PlayerPostRespawnEvent(Player player) { super(player); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
