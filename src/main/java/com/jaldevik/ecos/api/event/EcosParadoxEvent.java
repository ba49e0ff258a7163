/*
 * Carries a cancellable synchronous Bukkit event raised when a paradox fires in a game, letting
 * listeners cancel it or replace the proposed ParadoxOutcome. Outcome and cancel flag are the only
 * mutable state, so whoever fires the event has to read isCancelled and getOutcome after it
 * returns for listener decisions to take effect.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.replay.Paradox;
import com.jaldevik.ecos.replay.ParadoxOutcome;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A paradox fired. Cancellable; the outcome may be overridden. */
public final class EcosParadoxEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private final Paradox paradox;
    /**
     * Not final: starts as the outcome passed in and holds whatever the last listener to call
     * setOutcome stored.
     */
    private ParadoxOutcome outcome;
    /**
     * False until a listener cancels.
     */
    private boolean cancelled;

    public EcosParadoxEvent(Game game, Paradox paradox, ParadoxOutcome outcome) {
        super(false);
        this.game = game;
        this.paradox = paradox;
        this.outcome = outcome;
    }

    public Game getGame() {
        return game;
    }

    public Paradox getParadox() {
        return paradox;
    }

    public ParadoxOutcome getOutcome() {
        return outcome;
    }

    /** Override the outcome. */
    public void setOutcome(ParadoxOutcome outcome) {
        // Stores the value as given, with no null check, so later listeners and the caller see the
        // replacement.
        this.outcome = outcome;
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
