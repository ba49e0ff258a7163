/*
 * Supplies fixed rule hooks for a one-round mode: one 30-second round, no friendly fire, every
 * recording kept, and no reaction to game start, round start, echo kills, echo loot or player
 * deaths. Ticks always continue the round, and any evaluation reports the game as decided.
 */
package com.jaldevik.ecos.mode.trial;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.mode.GameModeRules;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.RoundOutcome;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.replay.Echo;

import java.util.List;

import org.bukkit.entity.Entity;

/**
 * Trial mode: a single 30-second round with no friendly fire, decided as soon as the round is evaluated.
 */
public final class TrialMode implements GameModeRules {

    public static final String ID = "trial";

    @Override public String id() { return ID; }

    @Override public int rounds(Game game) { return 1; }

    @Override public int roundSeconds(Game game, int round) { return 30; }

    @Override public void onGameStart(Game game) { }

    @Override public void onRoundStart(Game game, int round) { }

    @Override public RoundOutcome onTick(Game game, int tick) { return RoundOutcome.CONTINUE; }

    /**
     * Returns GAME_DECIDED for every round, so the first evaluation settles the game whatever its
     * state.
     */
    @Override public RoundOutcome evaluateRound(Game game, int round) { return RoundOutcome.GAME_DECIDED; }

    @Override public boolean keepRecording(Game game, Recording recording) { return true; }

    @Override public void onEchoKilled(Game game, Echo echo, Entity killer) { }

    @Override public void onEchoLoot(Game game, Echo echo, int lootId) { }

    @Override public void onPlayerDeath(Game game, Participant participant) { }

    @Override public boolean friendlyFire(Game game) { return false; }

    @Override
    public GameResult result(Game game) {
        // Only the arena id, mode id, test flag and current round come from the game; the list is
        // empty and the other fields are null or zero.
        return new GameResult(game.arena().id(), ID, game.test(), List.of(), null, game.round(), 0L, 0);
    }
}
