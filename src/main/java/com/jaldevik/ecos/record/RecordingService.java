package com.jaldevik.ecos.record;

import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.game.Game;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * The recording system's lifecycle contract.
 */
public interface RecordingService extends EcosService {

    /**
     * Starts recording every player in {@code players} for round {@code round}.
     */
    void begin(Game game, Collection<Player> players, int round);

    /**
     * Captures one tick's frame for the active sessions of {@code game}.
     */
    void sample(Game game, int tick);

    /**
     * Finishes the active takes of {@code game}.
     *
     * @return the finished recordings, keyed by player UUID
     */
    Map<UUID, Recording> end(Game game, int tick);

    /**
     * Cuts one player's active take with the given end action.
     */
    void cut(Player player, RecordedAction.End end);

    /**
     * The open session {@code playerId} is recording, or null.
     */
    RecordingSession sessionOf(UUID playerId);

    /** The most recently retained finished take, or null. */
    default Recording lastRecording() { return null; }
}
