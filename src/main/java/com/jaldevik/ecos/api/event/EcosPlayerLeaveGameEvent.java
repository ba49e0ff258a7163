/*
 * Carries a synchronous Bukkit event fired when a player is removed from a game, with a
 * LeaveReason. It is not Cancellable, so listeners can observe a removal but cannot stop it.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.LeaveReason;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a player is removed from a game (any reason). */
public final class EcosPlayerLeaveGameEvent extends Event {
    /**
     * Shared by all instances; Bukkit reaches it through getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Game game;
    private final LeaveReason reason;

    public EcosPlayerLeaveGameEvent(Player player, Game game, LeaveReason reason) {
        // Synchronous, so listeners run inline on the calling thread.
        super(false);
        this.player = player;
        this.game = game;
        this.reason = reason;
    }

    public Player getPlayer() {
        return player;
    }

    public Game getGame() {
        return game;
    }

    public LeaveReason getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
