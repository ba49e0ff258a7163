/*
 * Exposes a game's id, arena and mode ids, state name, current and total round counts and test
 * flag, plus views of its participants and echoes.
 */
package com.jaldevik.ecos.api;

import java.util.Collection;
import java.util.UUID;

/** Read-only view of a running game. */
public interface GameView {

    UUID id();

    String arenaId();

    String modeId();

    String stateName();

    int round();

    int rounds();

    /** Current round-local tick. */
    int roundTick();

    boolean test();

    Collection<? extends ParticipantView> players();

    Collection<? extends EchoView> echoViews();
}
