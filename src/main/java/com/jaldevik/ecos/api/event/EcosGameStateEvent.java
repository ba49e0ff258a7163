/*
 * Carries a synchronous Bukkit event describing one game state transition, from the previous
 * GameState to the new one.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Game state transition. */
public final class EcosGameStateEvent extends Event {
    /**
     * Static per class, so all instances share one listener list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private final GameState from;
    private final GameState to;

    public EcosGameStateEvent(Game game, GameState from, GameState to) {
        // Synchronous, so it must be fired from the main thread.
        super(false);
        this.game = game;
        this.from = from;
        this.to = to;
    }

    public Game getGame() {
        return game;
    }

    public GameState getFrom() {
        return from;
    }

    public GameState getTo() {
        return to;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit calls this static method to register listeners for this event type.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
