/*
 * Carries a synchronous Bukkit event reporting that an echo stopped acting in a game, together
 * with the game, the echo and a Reason for how it ended.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.replay.Echo;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An echo's activity ended (finished, killed, or collapsed). */
public final class EcosEchoEndEvent extends Event {
    /**
     * Listeners switch on these three values to tell a finished echo from a killed or collapsed
     * one.
     */
    public enum Reason { FINISHED, KILLED, COLLAPSED }

    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private final Echo echo;
    private final Reason reason;

    public EcosEchoEndEvent(Game game, Echo echo, Reason reason) {
        // Synchronous event, so Bukkit rejects it if it is fired off the main thread.
        super(false);
        this.game = game;
        this.echo = echo;
        this.reason = reason;
    }

    public Game getGame() {
        return game;
    }

    public Echo getEcho() {
        return echo;
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks this static method up to attach listeners to this event type.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
