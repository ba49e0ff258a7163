/*
 * Implements the mode rules with fixed values: one round of 20 seconds, no friendly fire, and
 * every recording kept. Every event hook is left empty, so a game only ends when evaluateRound
 * decides it. The result reports no players and no winning team.
 */
package com.jaldevik.ecos.mode;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.replay.Echo;

import java.util.List;

import org.bukkit.entity.Entity;

/**
 * A minimal mode implementation: it runs exactly one round of 20 seconds with no objectives.
 */
public final class DummyMode implements GameModeRules {

    private final String id;

    public DummyMode(String id) {
        this.id = id;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public int rounds(Game game) {
        return 1;
    }

    @Override
    public int roundSeconds(Game game, int round) {
        return 20;
    }

    @Override
    public void onGameStart(Game game) {
        // Intentionally empty: there are no objectives.
    }

    @Override
    public void onRoundStart(Game game, int round) {
        // Intentionally empty.
    }

    @Override
    public RoundOutcome onTick(Game game, int tick) {
        return RoundOutcome.CONTINUE;
    }

    /**
     * Because rounds is fixed at 1, round 1 and any later round return GAME_DECIDED, and a round
     * number of 0 or below returns CONTINUE.
     */
    @Override
    public RoundOutcome evaluateRound(Game game, int round) {
        // One round and the game is decided.
        return round >= rounds(game) ? RoundOutcome.GAME_DECIDED : RoundOutcome.CONTINUE;
    }

    @Override
    public boolean keepRecording(Game game, Recording recording) {
        return true;
    }

    @Override
    public void onEchoKilled(Game game, Echo echo, Entity killer) {
        // No objectives.
    }

    @Override
    public void onEchoLoot(Game game, Echo echo, int lootId) {
        // No objectives.
    }

    @Override
    public void onPlayerDeath(Game game, Participant participant) {
        // No objectives.
    }

    @Override
    public boolean friendlyFire(Game game) {
        return false;
    }

    @Override
    public GameResult result(Game game) {
        // Reports the arena id, this mode's id, the game's test flag and its current round, with
        // an empty player list, no winning team, and zero for both elapsed millis and peak echo
        // count.
        return new GameResult(game.arena().id(), id, game.test(), List.of(), null,
                game.round(), 0L, 0);
    }
}
