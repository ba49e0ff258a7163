/*
 * Carries a cancellable synchronous Bukkit event for a player joining a game on an arena in a
 * given mode. Unlike the other game events it holds the Arena rather than a Game, and listeners
 * veto the join through setCancelled.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.arena.Arena;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player joins a game on a specific arena.
 * Cancellable.
 */
public final class EcosPlayerJoinGameEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Arena arena;
    private final String modeId;
    /**
     * Starts false; the code firing the event must check it and skip adding the player when a
     * listener set it true.
     */
    private boolean cancelled;

    public EcosPlayerJoinGameEvent(Player player, Arena arena, String modeId) {
        // Synchronous, so listeners run inline on the main thread before the caller reads the
        // cancel flag.
        super(false);
        this.player = player;
        this.arena = arena;
        this.modeId = modeId;
    }

    public Player getPlayer() {
        return player;
    }

    public Arena getArena() {
        return arena;
    }

    public String getModeId() {
        return modeId;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
