package com.jaldevik.ecos.mode;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.replay.Echo;

import org.bukkit.entity.Entity;

/** Runtime rule set for a game mode. */
public interface GameModeRules {

    String id();

    /**
     * AbstractMode.baseRounds() helps here and never yields less than 1.
     */
    int rounds(Game game);

    /**
     * The length is in seconds. AbstractMode.seconds() clamps arena and config values into the
     * global min/max.
     */
    int roundSeconds(Game game, int round);

    void onGameStart(Game game);

    void onRoundStart(Game game, int round);

    RoundOutcome onTick(Game game, int tick);

    /**
     * DummyMode returns GAME_DECIDED once the last round is reached, otherwise CONTINUE.
     */
    RoundOutcome evaluateRound(Game game, int round);

    boolean keepRecording(Game game, Recording recording);

    /** An echo was killed by the given entity. */
    void onEchoKilled(Game game, Echo echo, Entity killer);

    void onEchoLoot(Game game, Echo echo, int lootId);

    /** A participant died. */
    void onPlayerDeath(Game game, Participant participant);

    boolean friendlyFire(Game game);

    GameResult result(Game game);

    /** Called for a participant respawning late; does nothing by default. */
    default void onLateRespawn(Game game, Participant participant) {
    }

    /** Called when the game ends; does nothing by default. */
    default void onGameEnd(Game game) {
    }

}
