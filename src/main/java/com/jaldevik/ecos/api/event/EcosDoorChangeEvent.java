/*
 * Carries a Bukkit event announcing that a numbered door in a game switched to open or closed;
 * listeners read the game, door id and new state.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.Game;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A game door opened or closed. */
public final class EcosDoorChangeEvent extends Event {
    /**
     * One list shared by all instances, so every listener for this event type is registered in one
     * place.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private final int doorId;
    private final boolean open;

    public EcosDoorChangeEvent(Game game, int doorId, boolean open) {
        // False marks the event synchronous, so it has to be fired from the server's main thread.
        super(false);
        this.game = game;
        this.doorId = doorId;
        this.open = open;
    }

    public Game getGame() {
        return game;
    }

    public int getDoorId() {
        return doorId;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
