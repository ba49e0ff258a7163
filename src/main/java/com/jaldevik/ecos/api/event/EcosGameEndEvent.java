/*
 * Carries a synchronous Bukkit event fired when a game ends, pairing the game with an EndReason
 * and the mode's GameResult.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.EndReason;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.mode.GameResult;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Game ended. */
public final class EcosGameEndEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private final EndReason endReason;
    private final GameResult result;

    public EcosGameEndEvent(Game game, EndReason endReason, GameResult result) {
        // Synchronous, so listeners run inline on the thread that fires it.
        super(false);
        this.game = game;
        this.endReason = endReason;
        this.result = result;
    }

    public Game getGame() {
        return game;
    }

    /**
     * Named getReason although the field is endReason; both are the same value passed to the
     * constructor.
     */
    public EndReason getReason() {
        return endReason;
    }

    public GameResult getResult() {
        return result;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static accessor Bukkit needs to find this class's handlers when a listener registers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
