package com.jaldevik.ecos.mode.heist;

import com.jaldevik.ecos.mode.RoundOutcome;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The redo-round arithmetic, isolated from Bukkit. A {@code base} of N rounds plus a redo of a
 * round appends one round to the end, so the played rounds number {@code base + redos}.
 * Redos are only offered in solo games.
 */
public final class HeistRoundLogic {

    private final int baseRounds;
    private final boolean solo;

    private int retriesLeft;
    private final Set<Integer> redone = new TreeSet<>();
    private boolean redoRequested;
    private boolean won;
    private int wonRound;       // the round in which the run was won
    private int lastRound;      // furthest round evaluated

    public HeistRoundLogic(int baseRounds, boolean solo, int retriesPerGame) {
        // Base rounds are at least 1, and a negative retry count is treated as 0.
        this.baseRounds = Math.max(1, baseRounds);
        this.solo = solo;
        // Retries are solo only.
        this.retriesLeft = solo ? Math.max(0, retriesPerGame) : 0;
    }

    /** Rounds played = base + one per redone round. */
    public int rounds() { return baseRounds + redone.size(); }

    public int baseRounds() { return baseRounds; }
    public boolean solo() { return solo; }
    public int retriesLeft() { return retriesLeft; }

    /** May the player request a redo (right now)? */
    public boolean canRedo() { return solo && retriesLeft > 0 && !won; }

    /** Request a redo of the current round. True if accepted. */
    public boolean requestRedo() {
        // At most one redo can be pending; it stays pending until evaluate consumes it.
        if (!canRedo() || redoRequested) return false;
        redoRequested = true;
        return true;
    }

    /** Consume a charge now. False if refused. */
    public boolean useRedo() {
        // This is refused while a request is pending.
        if (!canRedo() || redoRequested) return false;
        retriesLeft--;
        return true;
    }

    /** Return a charge. */
    public void refundRedo() { retriesLeft++; }

    public boolean redoRequested() { return redoRequested; }

    /** Marks the run as won in the given round; later calls are ignored. */
    public void win(int round) {
        // The first winning round is kept.
        if (won) return;
        won = true;
        wonRound = round;
    }

    public boolean won() { return won; }
    public int wonRound() { return wonRound; }

    /** The per-tick signal: won, redo pending, or continue. */
    public RoundOutcome tickOutcome() {
        // A win takes precedence over a pending redo.
        if (won) return RoundOutcome.GAME_WON;
        if (redoRequested) return RoundOutcome.ROUND_OVER;
        return RoundOutcome.CONTINUE;
    }

    /**
     * Evaluate the end of a round: a win stays won, a pending redo is consumed and the round marked
     * redone, otherwise the game is decided once {@link #rounds()} is reached.
     */
    public RoundOutcome evaluate(int round) {
        lastRound = Math.max(lastRound, round);
        if (won) return RoundOutcome.GAME_WON;
        if (redoRequested) {
            redoRequested = false;
            redone.add(round);
            // Retries are floored at 0 when the pending redo is consumed here.
            retriesLeft = Math.max(0, retriesLeft - 1);
            return RoundOutcome.CONTINUE;
        }
        // With base 3 and round 2 redone, rounds 2 and 3 return CONTINUE and round 4 returns
        // GAME_DECIDED.
        return round >= rounds() ? RoundOutcome.GAME_DECIDED : RoundOutcome.CONTINUE;
    }

    /** Whether a round still counts for scoring — a redone round does not. */
    public boolean keep(int round) { return !redone.contains(round); }

    /** Furthest round played (a win-round always counts as played). */
    public int lastRound() { return Math.max(lastRound, wonRound); }

    /** Rounds played up to {@link #lastRound()}, minus the redone rounds among them. */
    public int countedRounds() {
        int last = lastRound();
        int redonePlayed = 0;
        for (int r : redone) if (r <= last) redonePlayed++;
        // With lastRound 4 and redone {2}, this gives 3.
        return Math.max(0, last - redonePlayed);
    }

    public Set<Integer> redone() { return Collections.unmodifiableSet(redone); }
}
