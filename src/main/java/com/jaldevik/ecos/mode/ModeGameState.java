package com.jaldevik.ecos.mode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Minimal per-game state common to every mode; modes extend it with their own data.
 */
public class ModeGameState {

    public final UUID gameId;

    /** Paradox count, keyed by player. */
    public final Map<UUID, Integer> paradoxes = new HashMap<>();

    /** Player count at the start of the match. */
    public int playersAtStart;

    /** Highest echo count seen during the game. */
    public int maxEchoes;

    /** The game’s total active runtime, counted only while a round is running. */
    public long totalTicks;

    /** The current round’s active tick count; committed into {@link #totalTicks} on round close. */
    public int roundTicks;
    /**
     * Guards commitRound() so a repeated commit cannot add the same round's ticks twice.
     */
    private boolean roundOpen;

    /** The prepared result of the game, if any. */
    public GameResult result;

    public ModeGameState(UUID gameId) {
        this.gameId = gameId;
    }

    /** Opens a round and resets its tick count. */
    public void startRound() {
        roundTicks = 0;
        roundOpen = true;
    }

    public void commitRound() {
        // Committing with no open round does nothing.
        if (!roundOpen) {
            return;
        }
        // For example, ticks 0 to 99 leave roundTicks at 100, so totalTicks grows by 100.
        totalTicks += roundTicks;
        roundTicks = 0;
        roundOpen = false;
    }

    public void tick(int tickInRound) {
        if (!roundOpen) {
            // No round was started: open one implicitly.
            roundOpen = true;
            roundTicks = 0;
        }
        // The tick index is zero-based, hence +1. Taking the max means a repeated or out-of-order
        // tick never lowers the count.
        roundTicks = Math.max(roundTicks, tickInRound + 1);
    }

    public int paradoxesOf(UUID player) {
        return paradoxes.getOrDefault(player, 0);
    }
}
