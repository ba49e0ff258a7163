/*
 * Collects every server-side effect a game needs behind one interface: firing Bukkit events,
 * opening the arena runtime and the echo and mechanism modules, and recording takes per round. It
 * also covers capacity checks, membership changes, moving players between the waiting point, round
 * spawns and observer places, and messages, sounds and logging. Game code calls these methods
 * instead of reaching the server itself. Recording follows the round: beginRecording opens takes
 * for the live participants, cutRecording ends one participant's take early, and endRecording
 * closes the rest.
 */
package com.jaldevik.ecos.game;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.Pos;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.replay.EchoController;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.bukkit.event.Event;

/**
 * What a game asks of the server: events, modules, recording, player placement and logging.
 */
interface GameEnv {

    void fire(Event event);

    // ---- Modules; null falls back to the idle ones ----

    ArenaRuntime openRuntime(Arena arena);

    EchoController createEchoes(Game game);

    MechanismEngine createMechanisms(Game game);

    // ---- Recording ----

    /** Starts recording the live participants for this round. */
    void beginRecording(Game game, Collection<ParticipantImpl> live, int round);

    /** Closes every open take of the game; may return null. */
    Map<UUID, Recording> endRecording(Game game, int endTick);

    /**
     * Ends only this participant's take, marked with the given end, while the others keep
     * recording until endRecording.
     */
    void cutRecording(ParticipantImpl participant, RecordedAction.End end);

    void appearanceTick(Game game, int tick);

    void saveResult(GameImpl game, GameResult result);

    // ---- Capacity ----

    boolean mayStartRunning(GameImpl game);

    boolean arenaReady(Arena arena);

    /** Echoes kept across every game. */
    int totalEchoes();

    // ---- Membership ----

    /** The player no longer belongs to the game. */
    void detached(GameImpl game, UUID playerId);

    /** The game is over; the arena closes, verified or not, unless the server is stopping. */
    void finished(GameImpl game, boolean verify, boolean shutdown);

    // ---- Placement ----

    void toWaiting(ParticipantImpl participant, Arena arena);

    /**
     * The spawn is an arena position; GameListener turns such positions into world locations with
     * PaperGameEnv.location against the arena.
     */
    void toRound(ParticipantImpl participant, Arena arena, Pos spawn);

    void toObserver(ParticipantImpl participant, GameImpl game, boolean place);

    /** Brings a dead player back; false when the player is still dead. */
    boolean revive(ParticipantImpl participant);

    /** Restores the player's own state and returns them to where they came from. */
    void sendBack(ParticipantImpl participant, LeaveReason reason);

    // ---- Feedback ----

    void message(ParticipantImpl participant, String key, Object... args);

    void giveClapper(ParticipantImpl participant);

    void sound(ParticipantImpl participant, String key, String fallbackSpec);

    void warn(String message);

    void error(String message, Throwable cause);
}
