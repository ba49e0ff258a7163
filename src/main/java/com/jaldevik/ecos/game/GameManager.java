package com.jaldevik.ecos.game;

import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.arena.Arena;

import java.util.Collection;

import org.bukkit.entity.Player;

/** Entry point for listeners and commands into the running games. */
public interface GameManager extends EcosService {

    /** Joins a player into the game of the given mode or arena. */
    boolean join(Player player, String target);

    void leave(Player player, LeaveReason reason);

    Game gameOf(Player player);

    Game gameOf(String arenaId);

    Collection<Game> games();

    /** Starts a test game for a single player. */
    Game startTest(Player player, Arena arena, String modeId, int rounds);

    /** /ecos force-start: starts without waiting for a full lobby. */
    void forceStart(String arenaId);

    /** /ecos stop: ends the game of the arena. */
    void stop(String arenaId);

    /** /ecos skip: skips the current phase. */
    void skipRound(String arenaId);

    /** Handles a player joining the server. */
    void handleJoin(Player player);

    /** Stops everything for shutdown. */
    void beginShutdown();

    /** Toggles the player between ready and not ready. */
    default boolean toggleReady(Player player) {
        // Default reports the toggle as refused; implementations with ready support override it.
        return false;
    }

    /** Lets the player spectate the given game. */
    default boolean spectate(Player player, Game game) {
        // Default refuses spectating, so callers must handle a false result.
        return false;
    }

    /** Waits in the queue of a mode, as a join by mode does when every arena of the mode is busy. */
    default boolean queue(Player player, String modeId) {
        return false;
    }

    /** Queue position of the player, 0 otherwise. */
    default int queuePosition(Player player) {
        // 0 is reserved for "not queued", so a real queue position is never 0.
        return 0;
    }
}
