/*
 * The view of a running game used by the ticker, modes, echoes and mechanisms. The ticker reads
 * state() and roundTick(), then calls endOfLiveTick after each live tick or tickOutsideRound
 * otherwise. Defaults cover optional features: no countdown (-1), no ready count (0) and no round
 * retry (false). The GameView members are derived from the arena, state, participants and echo
 * controller.
 */
package com.jaldevik.ecos.game;

import com.jaldevik.ecos.api.EchoView;
import com.jaldevik.ecos.api.GameView;
import com.jaldevik.ecos.api.ParticipantView;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.mechanism.Actor;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.mode.GameModeRules;
import com.jaldevik.ecos.mode.RoundOutcome;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.replay.EchoController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/** A running game, as modes, echoes and mechanisms see it. */
public interface Game extends GameView {

    @Override
    UUID id();

    Arena arena();

    @Override
    String modeId();

    GameModeRules mode();

    GameState state();

    @Override
    int round();

    @Override
    int roundTick();

    /** Length of the current round in ticks. */
    int roundTicks();

    @Override
    int rounds();

    @Override
    boolean test();

    Collection<Participant> participants();

    /** The participant of this player, or null when the player is not in the game. */
    Participant participant(UUID playerId);

    /** Null while no runtime is open. */
    ArenaRuntime runtime();

    EchoController echoes();

    MechanismEngine mechanisms();

    /** The recordings that come back as echoes in the next rounds. */
    List<Recording> activeRecordings();

    void forget(Recording recording);

    /** Ends the game; any reason but MODE_FINISHED aborts it. */
    void end(EndReason reason);

    /** Called by the ticker after each live tick; advances the round clock. */
    void endOfLiveTick(RoundOutcome outcome);

    /** Called by the ticker on every tick outside a live round. */
    void tickOutsideRound();

    /** Whole seconds left of the current phase; -1 when the game has no countdown of its own. */
    default int countdownSeconds() {
        return -1;
    }

    default int readyCount() {
        return 0;
    }

    /** Restarts the live round; false when not supported or not possible now. */
    default boolean retryRound() {
        return false;
    }

    /** Every participant and every echo, unfiltered. */
    default List<Actor> actors() {
        // Builds a new list on each call, participants first and then echoes. Without an echo
        // controller it holds only the participants.
        List<Actor> all = new ArrayList<>(participants());
        if (echoes() != null) {
            all.addAll(echoes().echoes());
        }
        return all;
    }

    @Override
    default String arenaId() {
        return arena().id();
    }

    @Override
    default String stateName() {
        return state().name();
    }

    @Override
    default Collection<? extends ParticipantView> players() {
        return participants();
    }

    @Override
    default Collection<? extends EchoView> echoViews() {
        // Empty when there is no echo controller.
        return echoes() == null ? List.of() : echoes().echoes();
    }
}
