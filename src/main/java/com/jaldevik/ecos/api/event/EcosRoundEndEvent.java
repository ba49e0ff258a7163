/*
 * Carries a synchronous Bukkit event fired when a round finishes, with the game, the round number
 * and the mode's RoundOutcome.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.mode.RoundOutcome;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Round finished. */
public final class EcosRoundEndEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    /**
     * Stored as an int at construction, so it stays fixed even if the game's round counter moves
     * on afterwards.
     */
    private final int round;
    private final RoundOutcome outcome;

    public EcosRoundEndEvent(Game game, int round, RoundOutcome outcome) {
        // Synchronous, so it must be fired on the main thread.
        super(false);
        this.game = game;
        this.round = round;
        this.outcome = outcome;
    }

    public Game getGame() {
        return game;
    }

    public int getRound() {
        return round;
    }

    public RoundOutcome getOutcome() {
        return outcome;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
