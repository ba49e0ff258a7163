/*
 * Carries a synchronous Bukkit event fired when a numbered game input switches on or off, naming
 * the Actor that caused the change.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.mechanism.Actor;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An input transitioned state (on/off). */
public final class EcosInputChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private final int inputId;
    /**
     * The state after the transition: true for on, false for off.
     */
    private final boolean on;
    private final Actor actor;

    public EcosInputChangeEvent(Game game, int inputId, boolean on, Actor actor) {
        // Synchronous; listeners run on the thread that calls the event, which must be the main
        // thread.
        super(false);
        this.game = game;
        this.inputId = inputId;
        this.on = on;
        this.actor = actor;
    }

    public Game getGame() {
        return game;
    }

    public int getInputId() {
        return inputId;
    }

    public boolean isOn() {
        return on;
    }

    public Actor getActor() {
        return actor;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
