/*
 * Defines what the game exposes about a participant, serving both as a mechanism actor and as an
 * API view. The default methods derive the actor and view fields from the participant's own uuid
 * and state.
 */
package com.jaldevik.ecos.game;

import com.jaldevik.ecos.api.ParticipantView;
import com.jaldevik.ecos.mechanism.Actor;
import com.jaldevik.ecos.record.Recording;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Participant of a game. */
public interface Participant extends Actor, ParticipantView {

    @Override
    UUID uuid();

    @Override
    String name();

    @Override
    Player player();

    ParticipantState state();

    int spawnIndex();

    @Override
    String team();

    Map<Integer, Recording> recordings();

    /** Whether the participant is waiting to rejoin the game. */
    default boolean rejoining() {
        // Only implementations that track rejoining override this.
        return false;
    }

    @Override
    default String stateName() {
        return state().name();
    }

    /**
     * The actor id is the player's uuid.
     */
    @Override
    default UUID actorId() {
        return uuid();
    }

    /**
     * A participant is always a live player, never an echo.
     */
    @Override
    default boolean isEcho() {
        return false;
    }
}
