/*
 * Carries a synchronous Bukkit event fired when a round begins, with the game and the round
 * number.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.Game;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Round began. */
public final class EcosRoundStartEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    /**
     * Captured as an int when constructed, so it does not follow later changes to the game's
     * round.
     */
    private final int round;

    public EcosRoundStartEvent(Game game, int round) {
        super(false);
        this.game = game;
        this.round = round;
    }

    public Game getGame() {
        return game;
    }

    public int getRound() {
        return round;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
