/*
 * Runs one game from lobby to end. The lobby states (WAITING, STARTING) count down to the start,
 * each round passes through ROUND_INTRO, ROUND_LIVE and ROUND_END, and a decided game shows an
 * optional FINAL_REPLAY before RESULTS and a terminal state. Time advances only through two
 * per-tick entry points: endOfLiveTick while a round is live and tickOutsideRound otherwise; each
 * bumps the counters and runs housekeeping before acting. Recordings ended at each round go to
 * their participants and to the replay list, and those the mode keeps are played back as echoes in
 * every later round. Non-terminal phase changes go through transition, and every ending funnels
 * into finishNow, which the finished flag lets run only once.
 */
package com.jaldevik.ecos.game;

import com.jaldevik.ecos.api.event.EcosGameEndEvent;
import com.jaldevik.ecos.api.event.EcosGameStateEvent;
import com.jaldevik.ecos.api.event.EcosPlayerLeaveGameEvent;
import com.jaldevik.ecos.api.event.EcosRoundEndEvent;
import com.jaldevik.ecos.api.event.EcosRoundStartEvent;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.arena.Pos;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.mode.GameModeRules;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.RoundOutcome;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.region.BlockJournal;
import com.jaldevik.ecos.replay.EchoController;
import com.jaldevik.ecos.replay.ReplayMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * A running game: lifecycle, participants, rounds, echoes and replay.
 */
public final class GameImpl implements Game {

    /** Ticks the final replay waits before it starts playing. */
    static final int REPLAY_LEAD_TICKS = 20;

    private final UUID id = UUID.randomUUID();
    private final Arena arena;
    private final GameModeRules mode;
    private final GameEnv env;
    private final GameSettings settings;
    /**
     * When true, enterResults computes the result but does not save it.
     */
    private final boolean test;
    /**
     * A positive value fixes the round count, and endRound then runs the game to that count unless
     * the round itself reports a game end; zero or less lets the mode set the count.
     */
    private final int roundsOverride;
    private final int minPlayers;
    private final int maxPlayers;
    /**
     * Empty means the game has no teams: assignTeams then gives each player a plain spawn index,
     * and preferTeam refuses every request.
     */
    private final List<String> teams;
    /** Max players a team may hold, 0 = no cap. */
    private final int teamSize;

    /**
     * Insertion order is join order, which assignTeams uses for spawn indexes and for choosing the
     * benched surplus (the last joined). Outside the lobby, players who leave keep their entry
     * with state LEFT; only lobby leaves and bench remove entries.
     */
    private final Map<UUID, ParticipantImpl> participants = new LinkedHashMap<>();
    private final Map<UUID, ParticipantImpl> spectators = new LinkedHashMap<>();

    // Recordings
    private final List<Recording> activeRecordings = new ArrayList<>();
    /**
     * Rebuilt at every round end from the kept echoes plus that round's recordings; the final
     * replay plays exactly this list.
     */
    private final List<Recording> replayRecordings = new ArrayList<>();
    /**
     * Cleared whenever a final replay begins; the set removes duplicate votes.
     */
    private final Set<UUID> skipVotes = new HashSet<>();

    private GameState state = GameState.WAITING;
    /**
     * Reset to 0 by transition; every phase timer (intro, round end, replay lead-in, results)
     * counts against it.
     */
    private int stateTicks;
    /**
     * Lobby countdown in ticks, counted down once per tick in STARTING; announcements fall on
     * multiples of 20.
     */
    private int countdown;
    private boolean forced;
    private int round;
    /**
     * Zero until startGame, so rounds() falls back to plannedRounds before the game starts.
     */
    private int rounds;
    private int roundTick;
    private int roundTicks;
    /**
     * Game-wide tick counter, advanced by both tick entry points; disconnect times, the clapper
     * window and the replay keep window are measured against it.
     */
    private long ticks;
    private long liveTicks;

    /**
     * Null until startGame, and it stays null if the environment opens no runtime; every use
     * checks for null.
     */
    private ArenaRuntime runtime;
    /**
     * Idle placeholders until startGame, so calls made before the start, or after a null from the
     * environment, never hit null.
     */
    private EchoController echoes = IdleModules.ECHOES;
    private MechanismEngine mechanisms = IdleModules.MECHANISMS;

    private RoundOutcome lastOutcome = RoundOutcome.CONTINUE;
    /**
     * Set by endRound (or end during the intro) when the outcome ends the game; it picks between
     * the next round and the final replay or results, and shortens the round end.
     */
    private boolean gameOver;
    /**
     * Marks a ROUND_END entered from retryRound: the round end lasts only the cut, and afterRound
     * restarts the same round number.
     */
    private boolean retrying;
    /**
     * Makes the arena restore start at most once per round end, whether from tickRoundEnd or
     * afterRound.
     */
    private boolean restoreStarted;
    /**
     * Pending paced restore; null when the restore ran synchronously, was skipped or failed, which
     * every wait treats as finished.
     */
    private CompletableFuture<Void> restoring;
    private int replayTick;
    private int replayLength;
    /**
     * Largest number of echoes prepared at once over the game, live or in the replay.
     */
    private int maxEchoesSeen;

    private boolean finished;
    /**
     * Stops both tick entry points without finishing the game.
     */
    private boolean halted;
    private EndReason endReason;
    /** Whether the echo limit warning was already logged. */
    private boolean echoLimitWarned;
    /** Planned rounds at game start; rounds the mode adds later count as extra ones. */
    private int initialModeRounds;
    /**
     * True after the first results; a later enterResults, after a watch-again replay, only returns
     * to RESULTS without computing or announcing the result again.
     */
    private boolean resultsDone;
    /**
     * ticks when the results were first reached, -1 before; watchReplayAgain measures its window
     * from here.
     */
    private long resultsAt = -1;
    /**
     * Set by watchReplayAgain; RESULTS then waits for the restore and starts the replay instead of
     * counting down to the end.
     */
    private boolean replayAgainPending;

    GameImpl(Arena arena, GameModeRules mode, GameEnv env, GameSettings settings, boolean test,
            int roundsOverride, int minPlayers, int maxPlayers, List<String> teams) {
        // Team size 0 means no cap per team.
        this(arena, mode, env, settings, test, roundsOverride, minPlayers, maxPlayers, teams, 0);
    }

    GameImpl(Arena arena, GameModeRules mode, GameEnv env, GameSettings settings, boolean test,
            int roundsOverride, int minPlayers, int maxPlayers, List<String> teams, int teamSize) {
        this.arena = arena;
        this.mode = mode;
        this.env = env;
        this.settings = settings;
        this.test = test;
        this.roundsOverride = roundsOverride;
        // Clamped so the minimum is at least 1 and the maximum never below the minimum: minPlayers
        // 0 with maxPlayers 0 gives 1 and 1.
        this.minPlayers = Math.max(1, minPlayers);
        this.maxPlayers = Math.max(this.minPlayers, maxPlayers);
        // Copied into an immutable list; null becomes an empty list, which means no teams.
        this.teams = teams == null ? List.of() : List.copyOf(teams);
        this.teamSize = Math.max(0, teamSize);
    }

    @Override
    public UUID id() {
        return this.id;
    }

    @Override
    public Arena arena() {
        return this.arena;
    }

    @Override
    public String modeId() {
        return this.mode.id();
    }

    @Override
    public GameModeRules mode() {
        return this.mode;
    }

    @Override
    public GameState state() {
        return this.state;
    }

    @Override
    public int round() {
        return this.round;
    }

    @Override
    public int roundTick() {
        // During FINAL_REPLAY the round timer reports replay progress, so one display serves both
        // phases.
        return this.state == GameState.FINAL_REPLAY ? this.replayTick : this.roundTick;
    }

    @Override
    public int roundTicks() {
        return this.state == GameState.FINAL_REPLAY ? this.replayLength : this.roundTicks;
    }

    @Override
    public int rounds() {
        // Before the start rounds is 0, so this returns the planned count (override or mode value,
        // at least 1) without the maxRounds cap applied in startGame.
        return this.rounds > 0 ? this.rounds : plannedRounds();
    }

    @Override
    public boolean test() {
        return this.test;
    }

    @Override
    public Collection<Participant> participants() {
        // A read-only view over the live map, so it reflects later joins and leaves.
        return Collections.unmodifiableCollection(this.participants.values());
    }

    @Override
    public Participant participant(UUID playerId) {
        return this.participants.get(playerId);
    }

    @Override
    public ArenaRuntime runtime() {
        return this.runtime;
    }

    @Override
    public EchoController echoes() {
        return this.echoes;
    }

    @Override
    public MechanismEngine mechanisms() {
        return this.mechanisms;
    }

    @Override
    public List<Recording> activeRecordings() {
        return Collections.unmodifiableList(this.activeRecordings);
    }

    @Override
    public void forget(Recording recording) {
        if (recording != null) {
            // Matches by identity or equals, so a copy equal to a kept recording removes it too.
            this.activeRecordings.removeIf(r -> r == recording || r.equals(recording));
        }
    }

    @Override
    public void end(EndReason reason) {
        // Ending a finished game does nothing, so end may be called more than once.
        if (this.finished) {
            return;
        }
        // Any reason other than a finished mode aborts the game.
        if (reason != EndReason.MODE_FINISHED) {
            abort(reason == null ? EndReason.ERROR : reason);
            return;
        }
        // A finished mode ends according to the phase: the lobby has nothing to finish and aborts
        // as forced, the intro and live round move to the game end, the round end only marks the
        // game over for its own tick handling, and a running replay jumps to the results. RESULTS
        // and terminal states are left alone.
        switch (this.state) {
            case WAITING, STARTING -> abort(EndReason.FORCED_STOP);
            // No recording runs during the intro (recording starts in goLive), so endRound is
            // skipped and afterRound goes straight to the final replay or the results.
            case ROUND_INTRO -> {
                this.gameOver = true;
                this.lastOutcome = RoundOutcome.GAME_DECIDED;
                afterRound();
            }
            case ROUND_LIVE -> endRound(RoundOutcome.GAME_DECIDED);
            case ROUND_END -> this.gameOver = true;
            case FINAL_REPLAY -> enterResults();
            default -> {
            }
        }
    }

    @Override
    public void endOfLiveTick(RoundOutcome outcome) {
        // Ignored outside a live round, so a stray call after the round ended does not advance
        // counters twice.
        if (this.halted || this.finished || this.state != GameState.ROUND_LIVE) {
            return;
        }
        this.ticks++;
        this.roundTick++;
        this.liveTicks++;
        // Housekeeping can kick players, end the round or abort the game, so the state is checked
        // again before the outcome is used.
        housekeeping();
        if (this.finished || this.state != GameState.ROUND_LIVE) {
            return;
        }
        // A null outcome from the caller counts as CONTINUE.
        RoundOutcome effective = outcome == null ? RoundOutcome.CONTINUE : outcome;
        // The round ends on a game-end outcome, an explicit ROUND_OVER, the time running out, or
        // when no connected participant is still playing. With roundTicks 800 the check passes on
        // the call that raises roundTick to 800.
        if (isGameEnd(effective) || effective == RoundOutcome.ROUND_OVER
                || this.roundTick >= this.roundTicks || nobodyPlaying()) {
            endRound(effective);
        }
    }

    @Override
    public void tickOutsideRound() {
        if (this.halted || this.finished) {
            return;
        }
        this.ticks++;
        this.stateTicks++;
        housekeeping();
        if (this.finished) {
            return;
        }
        switch (this.state) {
            // Both lobby states share one handler, which also moves between them.
            case WAITING, STARTING -> tickLobby();
            case ROUND_INTRO -> {
                if (introOver()) {
                    goLive();
                }
            }
            case ROUND_END -> tickRoundEnd();
            case FINAL_REPLAY -> tickReplay();
            case RESULTS -> {
                // Watch again: start the replay once the rewind is done.
                if (this.replayAgainPending) {
                    // A null future means the restore ran synchronously or was skipped, so the
                    // replay can start at once.
                    if (this.restoring == null || this.restoring.isDone()) {
                        this.replayAgainPending = false;
                        beginFinalReplay();
                    }
                    // While the replay is pending the ending timer is not checked, so the game
                    // cannot finish during the rewind.
                    break;
                }
                // stateTicks restarts at every transition, so returning from a watch-again replay
                // gives the results their full endingTicks again.
                if (this.stateTicks >= this.settings.endingTicks()) {
                    finish(GameState.RESETTING, EndReason.MODE_FINISHED);
                }
            }
            default -> {
            }
        }
    }

    // ---- Read access ----

    public int minPlayers() {
        return this.minPlayers;
    }

    public int maxPlayers() {
        return this.maxPlayers;
    }

    /** Ticks spent in the current state. */
    public int stateTicks() {
        return this.stateTicks;
    }

    /** Ticks left of the current timed phase, -1 when the state has no countdown. */
    public int stateTicksLeft() {
        return switch (this.state) {
            case STARTING -> this.countdown;
            // While the plan can grow or a player is still respawning, the intro may last up to
            // planMaxTicks, so the larger bound is shown: intro 100, planMax 300 and stateTicks 40
            // with a dead player give 260.
            case ROUND_INTRO -> Math.max(0, (planCanGrow() || someoneStillDead()
                    ? Math.max(introLength(), this.settings.planMaxTicks())
                    : introLength()) - this.stateTicks);
            case ROUND_LIVE -> Math.max(0, this.roundTicks - this.roundTick);
            case ROUND_END -> Math.max(0, roundEndLength() - this.stateTicks);
            // Includes the lead-in before the replay plays: lead 20, length 500 and stateTicks 5
            // give 515.
            case FINAL_REPLAY -> Math.max(0, REPLAY_LEAD_TICKS + this.replayLength - this.stateTicks);
            case RESULTS -> Math.max(0, this.settings.endingTicks() - this.stateTicks);
            default -> -1;
        };
    }

    /** Ticks spent in live rounds. */
    public long liveTicks() {
        return this.liveTicks;
    }

    public int maxEchoesSeen() {
        return this.maxEchoesSeen;
    }

    public EndReason endReason() {
        return this.endReason;
    }

    public boolean finished() {
        return this.finished;
    }

    public Collection<Participant> spectators() {
        return Collections.unmodifiableCollection(this.spectators.values());
    }

    public int connectedCount() {
        int n = 0;
        for (ParticipantImpl p : this.participants.values()) {
            if (p.connected()) {
                n++;
            }
        }
        return n;
    }

    @Override
    public int countdownSeconds() {
        // Rounds up to whole seconds: 21 ticks show 2, 20 show 1, 0 shows 0; -1 passes through for
        // states without a timer.
        int left = stateTicksLeft();
        return left < 0 ? -1 : (left + 19) / 20;
    }

    @Override
    public int readyCount() {
        int n = 0;
        for (ParticipantImpl p : this.participants.values()) {
            if (p.connected() && p.ready()) {
                n++;
            }
        }
        return n;
    }

    /** Whether a player may join: the lobby is open and has a free slot. */
    public boolean joinable() {
        // Only connected participants fill slots, and joining is possible only while the lobby is
        // open.
        return !this.finished && !this.halted
                && (this.state == GameState.WAITING || this.state == GameState.STARTING)
                && connectedCount() < this.maxPlayers;
    }

    /** The membership of a player in this game, participant or spectator, or null. */
    public ParticipantImpl member(UUID playerId) {
        ParticipantImpl p = this.participants.get(playerId);
        // Participants are checked first, so a uuid in both maps resolves to the participant.
        return p != null ? p : this.spectators.get(playerId);
    }

    /** Snapshot of every member, participants first. */
    List<ParticipantImpl> allMembers() {
        // A new list, so callers may change membership while iterating over it.
        List<ParticipantImpl> all = new ArrayList<>(this.participants.values());
        all.addAll(this.spectators.values());
        return all;
    }

    // ---- Membership ----

    /** Admits a player as participant in the lobby. */
    void addPlayer(ParticipantImpl participant) {
        // put replaces any earlier entry with the same uuid.
        this.participants.put(participant.uuid(), participant);
        participant.state(ParticipantState.WAITING);
        this.env.toWaiting(participant, this.arena);
    }

    /** Admits a player as spectator. */
    void addSpectator(ParticipantImpl spectator) {
        this.spectators.put(spectator.uuid(), spectator);
        spectator.state(ParticipantState.SPECTATING);
        this.env.toObserver(spectator, this, true);
    }

    /** Removes a participant or spectator. */
    void leave(ParticipantImpl player, LeaveReason reason) {
        // Leaving after the game finished does nothing; finishNow already sent everyone back.
        if (this.finished) {
            return;
        }
        // Spectators are simply removed; they have no recording, slot or effect on the round.
        if (player.spectator()) {
            this.spectators.remove(player.uuid());
            this.env.sendBack(player, reason);
            player.state(ParticipantState.LEFT);
            this.env.detached(this, player.uuid());
            this.env.fire(new EcosPlayerLeaveGameEvent(player.rawPlayer(), this, reason));
            return;
        }
        // Cut the recording of a playing participant; in the lobby the slot is freed.
        if (this.state == GameState.ROUND_LIVE && player.state() == ParticipantState.PLAYING) {
            this.env.cutRecording(player, new RecordedAction.End(this.roundTick,
                    reason == LeaveReason.KICK ? RecordedAction.EndCause.KICKED : RecordedAction.EndCause.LEFT));
        }
        Player raw = player.rawPlayer();
        player.pendingObserver(false);
        // A quitting player is not revived before being sent back.
        if (reason != LeaveReason.QUIT) {
            this.env.revive(player);
        }
        this.env.sendBack(player, reason);
        // Only the lobby frees the slot; in a running game the entry stays with state LEFT.
        if (this.state == GameState.WAITING || this.state == GameState.STARTING) {
            this.participants.remove(player.uuid());
        }
        player.state(ParticipantState.LEFT);
        // Stamps the leave with the current game tick.
        player.disconnect(this.ticks);
        this.env.detached(this, player.uuid());
        this.env.fire(new EcosPlayerLeaveGameEvent(raw, this, reason));
        // May abort the game or end the round, so nothing may follow it here.
        afterSomeoneLeft();
    }

    /**
     * Quit during a running game: the recording is cut and the slot kept while the
     * rejoin window lasts.
     */
    void quit(ParticipantImpl player) {
        if (this.finished) {
            return;
        }
        // Spectators and quits in the lobby or results are ordinary leaves, since no round would
        // need the slot kept.
        if (player.spectator() || this.state == GameState.WAITING
                || this.state == GameState.STARTING || this.state == GameState.RESULTS) {
            leave(player, LeaveReason.QUIT);
            return;
        }
        if (this.state == GameState.ROUND_LIVE && player.state() == ParticipantState.PLAYING) {
            this.env.cutRecording(player, new RecordedAction.End(this.roundTick,
                    RecordedAction.EndCause.QUIT));
        }
        Player raw = player.rawPlayer();
        this.env.sendBack(player, LeaveReason.QUIT);
        // The slot is kept only when the rejoin window is positive and the player had not already
        // left; housekeeping drops it to LEFT once the window runs out.
        boolean keep = player.state() != ParticipantState.LEFT && this.settings.rejoinTicks() > 0;
        player.disconnect(this.ticks);
        player.state(keep ? ParticipantState.DISCONNECTED : ParticipantState.LEFT);
        this.env.detached(this, player.uuid());
        this.env.fire(new EcosPlayerLeaveGameEvent(raw, this, LeaveReason.QUIT));
        if (keep) {
            // Whole seconds, truncated: a rejoinTicks of 610 shows 30.
            broadcast("game.disconnected", "player", player.name(),
                    "seconds", this.settings.rejoinTicks() / 20);
        }
        afterSomeoneLeft();
    }

    /** Re-attaches a disconnected player. Returns whether the slot was still open. */
    boolean rejoin(ParticipantImpl player, Player raw) {
        // Only a kept slot can be rejoined; a LEFT participant gets false.
        if (this.finished || player.state() != ParticipantState.DISCONNECTED) {
            return false;
        }
        player.connect(raw);
        // Returns as observer for the rest of the current phase; beginRound makes every connected
        // participant a player again and clears the rejoining flag.
        player.state(ParticipantState.OBSERVING);
        player.rejoining(true);
        this.env.toObserver(player, this, true);
        this.env.message(player, "game.rejoined");
        broadcastExcept(player, "game.back", "player", player.name());
        return true;
    }

    private void afterSomeoneLeft() {
        if (this.finished) {
            return;
        }
        // The game cannot continue with nobody connected; abort skips the broadcast for this
        // reason.
        if (connectedCount() == 0) {
            abort(EndReason.NO_PLAYERS);
            return;
        }
        // A round with no connected player left is closed with CONTINUE, so the mode's evaluation
        // decides what follows.
        if (this.state == GameState.ROUND_LIVE && nobodyPlaying()) {
            // A round cannot run without anybody playing.
            endRound(RoundOutcome.CONTINUE);
        }
    }

    /** A participant died: out of play for the rest of the round. */
    void died(ParticipantImpl player) {
        // Only a participant playing in a live round can die for the game; other deaths change
        // nothing here.
        if (this.finished || player.spectator() || this.state != GameState.ROUND_LIVE
                || player.state() != ParticipantState.PLAYING) {
            return;
        }
        player.state(ParticipantState.DEAD);
        player.pendingObserver(true);
        // pendingObserver marks the dead player so respawned turns the next respawn into
        // observing.
        this.mode.onPlayerDeath(this, player);
    }

    /** Respawn done: convert the pending dead into observer or regular player. */
    void respawned(ParticipantImpl player) {
        // Respawns that no game step is waiting for are ignored.
        if (!player.pendingObserver()) {
            return;
        }
        player.pendingObserver(false);
        // A still-PLAYING pending player is one beginRound could not revive before the round, so
        // the respawn puts them back at their spawn.
        if (player.state() == ParticipantState.PLAYING) {
            // Still playing: back to the spawn.
            this.env.toRound(player, this.arena, spawnOf(player));
            this.mode.onLateRespawn(this, player);
        } else {
            this.env.toObserver(player, this, true);
        }
    }

    /** Cut: the recording ends and the player becomes observer. */
    public boolean cut(UUID playerId) {
        ParticipantImpl player = this.participants.get(playerId);
        // Only a participant playing in a live round can cut; otherwise false and nothing changes.
        if (this.finished || player == null || this.state != GameState.ROUND_LIVE
                || player.state() != ParticipantState.PLAYING) {
            return false;
        }
        this.env.cutRecording(player, new RecordedAction.End(this.roundTick, RecordedAction.EndCause.CUT));
        player.state(ParticipantState.OBSERVING);
        this.env.toObserver(player, this, false);
        this.env.message(player, "round.cut");
        // The last player cutting closes the round at once.
        if (nobodyPlaying()) {
            endRound(RoundOutcome.CONTINUE);
        }
        return true;
    }

    /** Retry: the live take is dropped, the arena rewinds and the same round starts again. */
    @Override
    public boolean retryRound() {
        // Only a live round can be retried.
        if (this.finished || this.state != GameState.ROUND_LIVE) {
            return false;
        }
        // Nothing of the live take is kept.
        this.env.endRecording(this, this.roundTick);
        this.echoes.stop();
        this.retrying = true;
        this.restoreStarted = false;
        this.restoring = null;
        for (ParticipantImpl p : this.participants.values()) {
            if (p.connected()) {
                p.frozen(true);
            }
        }
        // ROUND_END with retrying lasts only cutTicks; tickRoundEnd then starts the restore, since
        // gameOver is false, and afterRound begins the same round number again.
        transition(GameState.ROUND_END);
        broadcast("round.retry");
        return true;
    }

    /** Sets or toggles ready in the lobby or the intro; null when not possible now. */
    public Boolean setReady(UUID playerId, Boolean value) {
        ParticipantImpl player = this.participants.get(playerId);
        // Null means the call did not apply; a null value toggles the current ready flag.
        if (this.finished || player == null || !player.connected()) {
            return null;
        }
        // Outside the lobby only the intro accepts ready, and only from a player in the round;
        // introOver uses it to end a growing heist plan early.
        if (this.state != GameState.WAITING && this.state != GameState.STARTING
                && !(this.state == GameState.ROUND_INTRO
                && player.state() == ParticipantState.PLAYING)) {
            return null;
        }
        boolean ready = value == null ? !player.ready() : value;
        player.ready(ready);
        return ready;
    }

    /** Team preference in the lobby; the actual assignment happens at game start. */
    public boolean preferTeam(UUID playerId, String teamName) {
        ParticipantImpl player = this.participants.get(playerId);
        // A null team name passes the name check and clears the preference; unknown names are
        // refused.
        if (player == null || this.teams.isEmpty()
                || teamName != null && !this.teams.contains(teamName)) {
            return false;
        }
        if (this.state != GameState.WAITING && this.state != GameState.STARTING) {
            return false;
        }
        player.preferTeam(teamName);
        return true;
    }

    /** The configured team names, empty when the arena is not in teams mode. */
    public List<String> teams() {
        return this.teams;
    }

    /** Vote to skip the final replay; all connected participants agreeing skips it. */
    void voteSkipReplay(ParticipantImpl player) {
        // Votes count only during the replay, with sneak skipping enabled, and never from
        // spectators.
        if (this.state != GameState.FINAL_REPLAY || !this.settings.skipReplayWithSneak()
                || player.spectator()) {
            return;
        }
        // A repeated vote is ignored. Votes stay in the set if the voter later disconnects while
        // the needed count drops, and tickReplay compares the two on every tick.
        if (this.skipVotes.add(player.uuid())) {
            int connected = connectedCount();
            if (this.skipVotes.size() < connected) {
                broadcast("game.replay-skip", "votes", this.skipVotes.size(), "needed", connected);
            }
        }
    }

    /** Forces the start: countdown 0, even below the minimum of participants. */
    public boolean forceStart() {
        // Needs an open lobby with at least one connected participant.
        if (this.finished || (this.state != GameState.WAITING && this.state != GameState.STARTING)
                || connectedCount() == 0) {
            return false;
        }
        // The forced flag makes tickLobby skip the minimum player check, the countdown and the
        // server load check; arena readiness is still awaited.
        this.forced = true;
        this.countdown = 0;
        if (this.state == GameState.WAITING) {
            transition(GameState.STARTING);
        }
        return true;
    }

    /** Administration skip: ends the countdown or whatever phase is running. */
    public void skip() {
        if (this.finished) {
            return;
        }
        switch (this.state) {
            case WAITING, STARTING -> forceStart();
            case ROUND_INTRO -> goLive();
            case ROUND_LIVE -> endRound(RoundOutcome.ROUND_OVER);
            // Moves the round end past both waits, so the next tick continues as soon as any paced
            // restore is done.
            case ROUND_END -> this.stateTicks = Math.max(this.stateTicks, roundEndLength());
            case FINAL_REPLAY -> {
                this.echoes.stop();
                enterResults();
            }
            case RESULTS -> finish(GameState.RESETTING, EndReason.MODE_FINISHED);
            default -> {
            }
        }
    }

    /** Watch the replay again from the results screen, within the keep window. */
    public boolean watchReplayAgain() {
        // Watching again needs the results screen, an enabled and non-empty replay and the keep
        // window: with results at tick 1000 and keepReplayTicks 600 it is allowed up to tick 1600.
        if (this.finished || this.state != GameState.RESULTS || this.replayAgainPending
                || !this.settings.finalReplay() || this.replayRecordings.isEmpty()
                || this.resultsAt < 0
                || this.ticks - this.resultsAt > this.settings.keepReplayTicks()) {
            return false;
        }
        this.replayAgainPending = true;
        // The rewind must finish before the replay echoes spawn again.
        startRestore();
        return true;
    }

    /** Clapper: the first use arms it, a second use within 40 ticks cuts. */
    public boolean useClapper(UUID playerId) {
        ParticipantImpl player = this.participants.get(playerId);
        // Only a participant playing in a live round can use the clapper.
        if (this.finished || player == null || this.state != GameState.ROUND_LIVE
                || player.state() != ParticipantState.PLAYING) {
            return false;
        }
        long armed = player.clapperArmedAt();
        // Measured in game ticks: armed at 500, a use at 540 cuts, while one at 541 arms it again.
        // Arming returns false; only the cutting use can return true.
        if (armed >= 0 && this.ticks - armed <= 40) {
            player.clapperArmedAt(-1);
            return cut(playerId);
        }
        player.clapperArmedAt(this.ticks);
        this.env.message(player, "round.clapper-confirm");
        return false;
    }

    /** Entering a death zone: the recording is cut instantly. */
    public boolean enteredDeathZone(UUID playerId) {
        ParticipantImpl player = this.participants.get(playerId);
        // Same conditions as cut, but the player is moved as observer with the flag true and gets
        // a death zone message.
        if (this.finished || player == null || this.state != GameState.ROUND_LIVE
                || player.state() != ParticipantState.PLAYING) {
            return false;
        }
        this.env.cutRecording(player, new RecordedAction.End(this.roundTick,
                RecordedAction.EndCause.DEATH_ZONE));
        player.state(ParticipantState.OBSERVING);
        this.env.toObserver(player, this, true);
        this.env.message(player, "round.death-zone");
        if (nobodyPlaying()) {
            endRound(RoundOutcome.CONTINUE);
        }
        return true;
    }

    // ---- Halting ----

    void halt() {
        // Freezes the game without cleanup; no further tick does anything.
        this.halted = true;
    }

    void shutdownNow() {
        // Finishes with shutdown set, so members leave with LeaveReason.SHUTDOWN, no abort message
        // is broadcast and the arena is not verified.
        this.halted = true;
        finishNow(GameState.ABORTED, EndReason.SHUTDOWN, true);
    }

    // ---- Lobby phase ----

    private void tickLobby() {
        // An empty lobby aborts without a message.
        int connected = connectedCount();
        if (connected == 0) {
            abort(EndReason.NO_PLAYERS);
            return;
        }
        if (this.state == GameState.WAITING) {
            // WAITING becomes STARTING once the minimum is reached or the start is forced; a
            // forced start gets a zero countdown.
            if (connected >= this.minPlayers || this.forced) {
                this.countdown = this.forced ? 0 : initialCountdown(connected);
                transition(GameState.STARTING);
            }
            return;
        }
        // STARTING below the minimum goes back to waiting.
        if (connected < this.minPlayers && !this.forced) {
            transition(GameState.WAITING);
            broadcast("waiting.not-enough", "players", connected, "min", this.minPlayers);
            return;
        }
        // Early start shortens the countdown, never extends it.
        this.countdown = Math.min(this.countdown, countdownCap(connected));
        if (this.countdown > 0) {
            this.countdown--;
            // Announces on whole seconds after the decrement: 400 left announces 20.
            if (this.countdown % 20 == 0) {
                announceCountdown(this.countdown / 20);
            }
            // At zero the checks below run every tick until the game starts.
            if (this.countdown > 0) {
                return;
            }
        }
        // The game starts only when the arena is ready and the server has time.
        if (!this.env.arenaReady(this.arena)) {
            // While waiting, the notice repeats every 200 ticks of the STARTING state rather than
            // every tick.
            if (this.stateTicks % 200 == 1) {
                broadcast("waiting.arena-restoring");
            }
            return;
        }
        // A forced start skips the server load check.
        if (!this.forced && !this.env.mayStartRunning(this)) {
            if (this.stateTicks % 200 == 1) {
                broadcast("waiting.server-busy");
            }
            return;
        }
        startGame();
    }

    /** Initial countdown: when alone in heist, the quick one. */
    private int initialCountdown(int connected) {
        // Only a single player in the heist mode gets the solo countdown.
        return connected == 1 && "heist".equals(this.mode.id())
                ? this.settings.soloCountdown()
                : this.settings.waitingCountdown();
    }

    /** Early-start countdown caps (full, ready-half and everybody-ready). */
    private int countdownCap(int connected) {
        // Several caps can apply; the smallest wins, and Integer.MAX_VALUE means none.
        int cap = Integer.MAX_VALUE;
        if (connected >= this.maxPlayers) {
            cap = Math.min(cap, this.settings.fullCountdown());
        }
        int ready = readyCount();
        // Everyone connected being ready starts at once: 4 of 4 ready gives 0.
        if (ready > 0 && ready == connected) {
            return 0;
        }
        // At least half ready caps at readyCountdown: 2 of 4 ready passes, 1 of 3 does not.
        if (ready > 0 && ready * 2 >= connected) {
            cap = Math.min(cap, this.settings.readyCountdown());
        }
        return cap;
    }

    private void announceCountdown(int seconds) {
        if (seconds <= 0) {
            return;
        }
        // Seconds are only announced at a few marks.
        if (seconds <= 5 || seconds == 10 || seconds == 20 || seconds == 30 || seconds == 60) {
            broadcast("waiting.countdown", "seconds", seconds);
            for (ParticipantImpl p : this.participants.values()) {
                if (p.connected()) {
                    this.env.sound(p, "lobby-countdown", "block.note_block.hat 1 1.2");
                }
            }
        }
    }

    private void startGame() {
        // Stored so currentRounds can later tell regular rounds from rounds the mode adds.
        this.initialModeRounds = plannedRounds();
        // Capped by maxRounds and at least 1: a mode planning 8 rounds with maxRounds 5 plays 5.
        this.rounds = Math.max(1, Math.min(this.settings.maxRounds(), this.initialModeRounds));
        this.runtime = this.env.openRuntime(this.arena);
        if (this.runtime != null) {
            this.runtime.open();
        }
        // The controllers are created now because they need the opened runtime; null results
        // become idle modules.
        this.echoes = orIdle(this.env.createEchoes(this));
        this.mechanisms = orIdle(this.env.createMechanisms(this));
        // Runs before onGameStart, so the mode sees final teams and the bench.
        assignTeams();
        // Ready state is per game, not carried over from the lobby.
        for (ParticipantImpl p : this.participants.values()) {
            p.ready(false);
        }
        // The mode's game start runs before round 1 is prepared.
        this.mode.onGameStart(this);
        beginRound(1);
    }

    /** Planned round count: the override, else the mode's count, at least 1. */
    private int plannedRounds() {
        // The override wins; a mode count of 0 or less means 1.
        if (this.roundsOverride > 0) {
            return this.roundsOverride;
        }
        int fromMode = this.mode.rounds(this);
        return fromMode > 0 ? fromMode : 1;
    }

    /**
     * Current round count after a round end. Rounds the mode adds beyond its count at
     * game start are extra rounds on top of the capped regular ones.
     */
    private int currentRounds() {
        // A mode count of 0 or less keeps the current count.
        int fromMode = this.mode.rounds(this);
        if (fromMode <= 0) {
            return this.rounds;
        }
        // Regular rounds follow the mode's current count but never exceed the initial count or
        // maxRounds; extras count on top. Initial 3, max 5, mode now 5: 3 regular plus 2 extras
        // gives 5. Initial 8, max 5, mode now 9: 5 plus 1 gives 6. Mode down to 2 gives 2.
        int regular = Math.min(this.settings.maxRounds(),
                Math.min(fromMode, this.initialModeRounds));
        int extras = Math.max(0, fromMode - this.initialModeRounds);
        return Math.max(1, regular + extras);
    }

    private static EchoController orIdle(EchoController controller) {
        return controller == null ? IdleModules.ECHOES : controller;
    }

    private static MechanismEngine orIdle(MechanismEngine engine) {
        return engine == null ? IdleModules.MECHANISMS : engine;
    }

    /** Team assignment at game start. */
    private void assignTeams() {
        // Only connected participants take part in the assignment, in join order.
        List<ParticipantImpl> players = new ArrayList<>();
        for (ParticipantImpl p : this.participants.values()) {
            if (p.connected()) {
                players.add(p);
            }
        }
        if (this.teams.isEmpty()) {
            // Without teams the spawn index is the join position among connected players.
            for (int i = 0; i < players.size(); i++) {
                players.get(i).spawn(i, null);
            }
            return;
        }
        // Team size caps the game size; without cap it splits the lobby evenly.
        int size = players.size() / this.teams.size();
        if (this.teamSize > 0) {
            size = Math.min(size, this.teamSize);
        }
        // Fewer players than teams gives size 0, so the size becomes the rounded-up share and
        // nobody is benched: 1 player over 2 teams gives size 1.
        if (size <= 0) {
            size = (players.size() + this.teams.size() - 1) / this.teams.size();
        } else {
            // Surplus players sit out as observers.
            int capacity = size * this.teams.size();
            // Removes from the end, so the last joined are benched: 7 players with 3 per team on 2
            // teams bench one, 10 players bench four.
            while (players.size() > capacity) {
                bench(players.remove(players.size() - 1));
            }
        }
        Map<String, Integer> count = new HashMap<>();
        for (String team : this.teams) {
            count.put(team, 0);
        }
        List<ParticipantImpl> unassigned = new ArrayList<>();
        // Preferences are granted first come, first served, while the preferred team has room
        // below size.
        for (ParticipantImpl p : players) {
            String preferred = p.preferredTeam();
            if (preferred != null && count.containsKey(preferred)
                    && count.get(preferred) < size) {
                // The spawn index is the team's count before this player joins, so each team's
                // members get 0, 1, 2 and so on.
                p.spawn(count.get(preferred), preferred);
                count.merge(preferred, 1, Integer::sum);
            } else {
                unassigned.add(p);
            }
        }
        // The rest join the team with the fewest members; ties go to the team listed first.
        for (ParticipantImpl p : unassigned) {
            String smallest = this.teams.get(0);
            for (String team : this.teams) {
                if (count.get(team) < count.get(smallest)) {
                    smallest = team;
                }
            }
            p.spawn(count.get(smallest), smallest);
            count.merge(smallest, 1, Integer::sum);
        }
    }

    /** Moves a player out of the teams to the spectators for this game. */
    private void bench(ParticipantImpl player) {
        // The benched player leaves participants and is re-added as a new ParticipantImpl under
        // the spectators for the rest of the game.
        this.participants.remove(player.uuid());
        ParticipantImpl observer = new ParticipantImpl(player.uuid(), player.name(),
                player.player(), true);
        this.spectators.put(observer.uuid(), observer);
        this.env.toObserver(observer, this, true);
        this.env.message(observer, "game.benched");
    }

    /** Spawn of a participant: from the team spawns if any, else from all spawns. */
    Pos spawnOf(ParticipantImpl player) {
        List<SpawnDef> spawns = this.arena.spawns();
        List<SpawnDef> pool = new ArrayList<>();
        if (player.team() != null) {
            // Team names match spawn teams without regard to case.
            for (SpawnDef spawn : spawns) {
                if (player.team().equalsIgnoreCase(spawn.team())) {
                    pool.add(spawn);
                }
            }
        }
        // No spawn for the team falls back to every spawn, and an arena without spawns to the
        // waiting position.
        if (pool.isEmpty()) {
            pool = spawns;
        }
        if (pool.isEmpty()) {
            return this.arena.waiting();
        }
        // floorMod wraps the index and keeps it non-negative: index 5 over 3 spawns gives 2, index
        // -1 gives 2.
        return pool.get(Math.floorMod(player.spawnIndex(), pool.size())).pos();
    }

    private void beginRound(int newRound) {
        this.round = newRound;
        this.roundTick = 0;
        // Every round, including a retried one, starts without retry or restore state.
        this.retrying = false;
        this.restoreStarted = false;
        this.restoring = null;
        int seconds = this.mode.roundSeconds(this, newRound);
        // A mode value of 0 or less means 40 seconds, then clamped into the configured range: 40
        // with a range of 30 to 120 stays 40, giving 800 ticks.
        if (seconds <= 0) {
            seconds = 40;
        }
        seconds = Math.max(this.settings.minRoundSeconds(), Math.min(this.settings.maxRoundSeconds(), seconds));
        this.roundTicks = seconds * 20;

        if (this.runtime != null) {
            // Loose entities from the previous round are cleared before players are placed.
            this.runtime.clearLooseEntities();
        }
        this.mechanisms.reset();

        for (ParticipantImpl p : this.participants.values()) {
            // Disconnected participants keep their state and are skipped.
            if (!p.connected()) {
                continue;
            }
            p.state(ParticipantState.PLAYING);
            p.ready(false);
            p.pendingObserver(false);
            p.rejoining(false);
            // Everyone waits frozen through the intro; goLive unfreezes all participants.
            p.frozen(true); // uniform preparation
            // A player who cannot be revived now is marked pending and placed by respawned when
            // the respawn happens.
            if (this.env.revive(p)) {
                this.env.toRound(p, this.arena, spawnOf(p));
            } else {
                // Dead: back in play from the respawn event.
                p.pendingObserver(true);
            }
        }
        // A copy of the echoes kept so far, so round 1 plays none and keeping new recordings later
        // does not change this round's set.
        this.echoes.prepare(List.copyOf(this.activeRecordings), ReplayMode.LIVE);
        this.maxEchoesSeen = Math.max(this.maxEchoesSeen, this.activeRecordings.size());
        this.mode.onRoundStart(this, newRound);
        transition(GameState.ROUND_INTRO);
    }

    private int introLength() {
        // The first round uses the longer preparation time, later rounds the intro time.
        return this.round <= 1 ? this.settings.preparationTicks() : this.settings.introTicks();
    }

    /**
     * Only the Heist plan may extend the intro of the rounds after the first one.
     * Every other mode uses the normal fixed intro.
     */
    private boolean planCanGrow() {
        // Requires round 2 or later, the heist mode and a plan maximum above the intro, otherwise
        // the intro is fixed.
        return this.round > 1 && "heist".equals(this.mode.id())
                && this.settings.planMaxTicks() > this.settings.introTicks();
    }

    private boolean introOver() {
        int intro = introLength();
        // The round waits for dead players to respawn, up to the plan maximum.
        if (this.stateTicks >= intro && this.stateTicks < this.settings.planMaxTicks()
                && someoneStillDead()) {
            return false;
        }
        // A growing heist plan ends at planMaxTicks, or earlier once the normal intro has passed
        // and every player in the round is ready.
        if (planCanGrow()) {
            if (this.stateTicks >= this.settings.planMaxTicks()) {
                return true;
            }
            return this.stateTicks >= intro && allPlayingReady();
        }
        return this.stateTicks >= intro;
    }

    private boolean someoneStillDead() {
        for (ParticipantImpl p : this.participants.values()) {
            if (p.connected() && p.state() == ParticipantState.PLAYING && p.pendingObserver()) {
                return true;
            }
        }
        return false;
    }

    private boolean allPlayingReady() {
        for (ParticipantImpl p : this.participants.values()) {
            if (p.connected() && p.state() == ParticipantState.PLAYING && !p.ready()) {
                return false;
            }
        }
        return true;
    }

    private void goLive() {
        // The live clock restarts here, not in the intro.
        this.roundTick = 0;
        List<ParticipantImpl> live = new ArrayList<>();
        for (ParticipantImpl p : this.participants.values()) {
            // Resets all participants, disconnected ones included, so nobody carries freeze,
            // ready, clapper or idle state into the live round.
            p.frozen(false);
            p.ready(false);
            p.clapperArmedAt(-1);
            p.idle(0);
            // A respawn still pending at round start turns into DEAD for this round, so the player
            // is neither recorded nor counted as playing.
            if (p.connected() && p.state() == ParticipantState.PLAYING && p.pendingObserver()) {
                // The respawn did not end before round start: sits the round out as dead.
                p.state(ParticipantState.DEAD);
            }
            if (p.connected() && p.state() == ParticipantState.PLAYING) {
                live.add(p);
            }
        }
        // Only the heist mode hands out clappers, and only to those in the round.
        if ("heist".equals(this.mode.id())) {
            for (ParticipantImpl p : live) {
                this.env.giveClapper(p);
            }
        }
        // Recording starts before the state changes to ROUND_LIVE, so the first live tick already
        // records.
        this.env.beginRecording(this, live, this.round);
        transition(GameState.ROUND_LIVE);
        this.env.fire(new EcosRoundStartEvent(this, this.round));
    }

    private boolean nobodyPlaying() {
        for (ParticipantImpl p : this.participants.values()) {
            // DEAD, OBSERVING, DISCONNECTED and LEFT participants do not count as playing.
            if (p.connected() && p.state() == ParticipantState.PLAYING) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGameEnd(RoundOutcome outcome) {
        return outcome == RoundOutcome.GAME_WON || outcome == RoundOutcome.GAME_LOST
                || outcome == RoundOutcome.GAME_DECIDED;
    }

    private void endRound(RoundOutcome reason) {
        // Merge recordings into the participants and into the timeline.
        Map<UUID, Recording> ended = this.env.endRecording(this, this.roundTick);
        this.echoes.stop();
        List<Recording> collected = new ArrayList<>();
        if (ended != null) {
            for (Map.Entry<UUID, Recording> entry : ended.entrySet()) {
                // Null recordings are skipped; recordings of players no longer among the
                // participants still go to the replay.
                if (entry.getValue() == null) {
                    continue;
                }
                ParticipantImpl p = this.participants.get(entry.getKey());
                if (p != null) {
                    p.addRecording(this.round, entry.getValue());
                }
                collected.add(entry.getValue());
            }
        }
        // The mode evaluates every round, even when the reason already ends the game.
        RoundOutcome decided = this.mode.evaluateRound(this, this.round);
        // Without an override the mode may change the round count.
        if (this.roundsOverride <= 0) {
            this.rounds = currentRounds();
        }
        // A game-end reason wins over the mode; otherwise the mode decides, with null as CONTINUE.
        RoundOutcome outcome = isGameEnd(reason) ? reason
                : (decided == null ? RoundOutcome.CONTINUE : decided);
        // The last planned round ends the game: round 3 of 3 with CONTINUE becomes GAME_DECIDED.
        if (!isGameEnd(outcome) && this.round >= this.rounds) {
            outcome = RoundOutcome.GAME_DECIDED;
        }
        // With an override, only a GAME_DECIDED that neither came from the reason nor fell on the
        // last round is turned back into CONTINUE; the mode's own GAME_WON or GAME_LOST still end
        // the game.
        if (this.roundsOverride > 0 && outcome == RoundOutcome.GAME_DECIDED
                && !isGameEnd(reason) && this.round < this.rounds) {
            // With an override the game runs its full count unless the round itself ended it.
            outcome = RoundOutcome.CONTINUE;
        }

        // The replay gets all the echoes of the round; the mode decides which recordings are kept.
        this.replayRecordings.clear();
        // Built before keeping, so this round's recordings appear once: the echoes kept earlier
        // plus everything just recorded.
        this.replayRecordings.addAll(this.activeRecordings);
        this.replayRecordings.addAll(collected);
        for (Recording recording : collected) {
            if (this.mode.keepRecording(this, recording)) {
                keep(recording);
            }
        }

        this.lastOutcome = outcome;
        this.gameOver = isGameEnd(outcome);
        // The coming round end starts its own restore.
        this.restoreStarted = false;
        this.restoring = null;
        // Players still playing stay frozen through the round end.
        for (ParticipantImpl p : this.participants.values()) {
            if (p.connected()) {
                // Only participants still playing stay frozen; observers and the dead can move.
                p.frozen(p.state() == ParticipantState.PLAYING);
            }
        }
        transition(GameState.ROUND_END);
        this.env.fire(new EcosRoundEndEvent(this, this.round, outcome));
    }

    private void keep(Recording recording) {
        // A limit of 0 or less means no limit. The per-game cap counts this game's kept echoes;
        // the total cap counts env.totalEchoes.
        int cap = this.settings.maxEchoesPerGame();
        int total = this.settings.maxEchoesTotal();
        boolean gameFull = cap > 0 && this.activeRecordings.size() >= cap;
        boolean totalFull = total > 0 && this.env.totalEchoes() >= total;
        // Over a limit the recording is not kept, so it plays in the replay but never as a live
        // echo in later rounds.
        if (!gameFull && !totalFull) {
            this.activeRecordings.add(recording);
            return;
        }
        // The warning is logged once per game, naming the limit that was hit first, per game
        // before total.
        if (!this.echoLimitWarned) {
            this.echoLimitWarned = true;
            this.env.warn("Arena " + this.arena.id() + ": no more echoes are created ("
                    + (gameFull ? "limits.max-echoes-per-game = " + cap
                    : "limits.max-echoes-total = " + total) + ").");
        }
    }

    private int roundEndLength() {
        // A retried round already stopped at the cut, so no extra rewind time is added.
        if (this.retrying) {
            // A retry only waits out the cut.
            return this.settings.cutTicks();
        }
        // With cutTicks 40 and rewindTicks 60 a round end lasts 100 ticks before another round, 40
        // after the last one.
        return this.gameOver
                ? this.settings.cutTicks()
                : this.settings.cutTicks() + this.settings.rewindTicks();
    }

    private void tickRoundEnd() {
        // Nothing happens during the cut.
        if (this.stateTicks < this.settings.cutTicks()) {
            return; // recording merge and cut
        }
        boolean finalReplay = this.gameOver && this.settings.finalReplay()
                && !this.replayRecordings.isEmpty();
        // Restore once: before the next round, or before the final replay.
        if (!this.restoreStarted) {
            this.restoreStarted = true;
            // The arena is restored only when another round follows or a final replay will play on
            // it; a game ending without replay is not restored here.
            if (!this.gameOver || finalReplay) {
                startRestore();
            }
        }
        if (this.stateTicks < roundEndLength()) {
            return; // rewind
        }
        // A paced restore can outlast the rewind time; the next phase waits for the future.
        if (this.restoring != null && !this.restoring.isDone()) {
            return; // wait for a paced rewind
        }
        afterRound();
    }

    private void afterRound() {
        // Order matters: a retry repeats the round even if gameOver is set, and the replay comes
        // only for a decided game with something to show.
        if (this.retrying) {
            beginRound(this.round);
        } else if (!this.gameOver) {
            beginRound(this.round + 1);
        } else if (this.settings.finalReplay() && !this.replayRecordings.isEmpty()) {
            // Restore here if the round end did not start it yet.
            if (!this.restoreStarted) {
                this.restoreStarted = true;
                startRestore();
            }
            beginFinalReplay();
        } else {
            enterResults();
        }
    }

    /** Starts the journal rewind: synchronous when small, paced when large. */
    private void startRestore() {
        // Cleared first, so a failed or skipped restore leaves null and every wait sees it as
        // done.
        this.restoring = null;
        if (this.runtime == null) {
            return;
        }
        BlockJournal journal = this.runtime.journal();
        if (journal == null) {
            return;
        }
        try {
            // Small journals restore at once; larger ones return a future that restores
            // restorePerTick entries per tick.
            if (journal.size() <= this.settings.journalSyncLimit()) {
                journal.restoreNow();
            } else {
                this.restoring = journal.restorePaced(this.settings.restorePerTick());
            }
        } catch (RuntimeException e) {
            this.env.error("Could not restore the blocks of arena " + this.arena.id(), e);
        }
    }

    private void beginFinalReplay() {
        if (this.runtime != null) {
            this.runtime.clearLooseEntities();
        }
        this.mechanisms.reset();
        for (ParticipantImpl p : this.participants.values()) {
            // Unfrozen for everyone, disconnected participants included.
            p.frozen(false);
            if (!p.connected()) {
                continue;
            }
            p.state(ParticipantState.OBSERVING);
            p.pendingObserver(false);
            // Participants who cannot be revived now become observers through respawned.
            if (this.env.revive(p)) {
                this.env.toObserver(p, this, true);
            } else {
                p.pendingObserver(true);
            }
        }
        this.replayLength = 0;
        // The replay lasts as long as its longest recording: lengths 300 and 520 give 520.
        for (Recording r : this.replayRecordings) {
            this.replayLength = Math.max(this.replayLength, r.length());
        }
        this.replayTick = 0;
        this.skipVotes.clear();
        // The restoration was started before; it is not repeated here.
        this.echoes.prepare(List.copyOf(this.replayRecordings), ReplayMode.SHOWCASE);
        this.maxEchoesSeen = Math.max(this.maxEchoesSeen, this.replayRecordings.size());
        transition(GameState.FINAL_REPLAY);
        for (ParticipantImpl p : allMembers()) {
            if (!p.connected()) {
                continue;
            }
            if (this.settings.skipReplayWithSneak()) {
                this.env.message(p, "replay.skip-hint");
            }
        }
    }

    private void tickReplay() {
        // The first replay tick plays at stateTicks 21; the 20 ticks before are the lead-in.
        if (this.stateTicks <= REPLAY_LEAD_TICKS) {
            return; // lead-in before the replay plays
        }
        int connected = connectedCount();
        // Skipping needs the setting, at least one connected participant, and at least as many
        // votes as connected participants.
        boolean allSkip = this.settings.skipReplayWithSneak() && connected > 0
                && this.skipVotes.size() >= connected;
        // Echoes, mechanisms and appearances advance with the same replay tick t, so they stay in
        // step.
        if (!allSkip && this.replayTick < this.replayLength) {
            int t = this.replayTick;
            this.echoes.tick(t);
            this.mechanisms.tick(t, actors());
            this.env.appearanceTick(this, t);
            this.replayTick++;
        }
        // Both a finished and a skipped replay stop the echoes and show the results.
        if (allSkip || this.replayTick >= this.replayLength) {
            if (allSkip) {
                broadcast("replay.skipped");
            }
            this.echoes.stop();
            enterResults();
        }
    }

    private void enterResults() {
        // Only the first results compute the outcome and fire the end event; a watch-again replay
        // returns here.
        if (this.resultsDone) {
            // Watch again: replay done, back to the results screen.
            for (ParticipantImpl p : this.participants.values()) {
                p.frozen(false);
            }
            transition(GameState.RESULTS);
            return;
        }
        this.resultsDone = true;
        // Starts the watch-again window.
        this.resultsAt = this.ticks;
        GameResult result = null;
        try {
            result = this.mode.result(this);
        } catch (RuntimeException e) {
            this.env.error("The mode " + this.mode.id()
                    + " could not compute the result of the game on " + this.arena.id(), e);
        }
        this.endReason = EndReason.MODE_FINISHED;
        for (ParticipantImpl p : this.participants.values()) {
            p.frozen(false);
        }
        transition(GameState.RESULTS);
        if (result != null && !this.test) {
            try {
                this.env.saveResult(this, result);
            } catch (RuntimeException e) {
                this.env.error("Could not save the result of the game on " + this.arena.id(), e);
            }
        }
        // Fires even without a result; finishNow later fires no second end event for this game.
        this.env.fire(new EcosGameEndEvent(this, EndReason.MODE_FINISHED, result));
    }

    // ---- Abort and end ----

    private void abort(EndReason reason) {
        if (this.finished) {
            return;
        }
        String kind;
        switch (reason) {
            // The reason picks the message key; anything else counts as an error.
            case NO_PLAYERS -> kind = "no-players";
            case FORCED_STOP -> kind = "forced";
            case SHUTDOWN -> kind = "shutdown";
            default -> kind = "error";
        }
        // A game aborted for lack of players has nobody connected to inform.
        if (reason != EndReason.NO_PLAYERS) {
            broadcast("game.abort." + kind, "arena", arenaName());
        }
        finishNow(GameState.ABORTED, reason, false);
    }

    /**
     * The normal end after the results; only the terminal state differs from an abort.
     */
    private void finish(GameState terminal, EndReason reason) {
        finishNow(terminal, reason, false);
    }

    /** Universal cleanup: close recordings, echoes, participants and the arena. */
    private void finishNow(GameState terminal, EndReason reason, boolean shutdown) {
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.endReason = reason;
        // Every step is guarded so that one failure does not stop the rest of the cleanup.
        if (this.state == GameState.ROUND_LIVE) {
            // Recordings run only in a live round, so only then are they closed.
            safe("close the recordings", () -> this.env.endRecording(this, this.roundTick));
        }
        safe("remove the echoes", this.echoes::clear);
        LeaveReason leaveReason = shutdown ? LeaveReason.SHUTDOWN : LeaveReason.GAME_END;
        // allMembers is a copy, so sending players back cannot disturb the loop.
        for (ParticipantImpl p : allMembers()) {
            if (!p.connected()) {
                continue;
            }
            // Each member is handled in its own guarded step, so one failure does not keep the
            // others in the game.
            safe("send back " + p.name(), () -> {
                Player raw = p.rawPlayer();
                p.pendingObserver(false);
                this.env.revive(p);
                this.env.sendBack(p, leaveReason);
                p.state(ParticipantState.LEFT);
                p.disconnect(this.ticks);
                this.env.detached(this, p.uuid());
                this.env.fire(new EcosPlayerLeaveGameEvent(raw, this, leaveReason));
            });
        }
        GameState previous = this.state;
        // Set directly rather than through transition, so the state event fires inside a guarded
        // step.
        this.state = terminal;
        this.stateTicks = 0;
        safe("state event", () -> this.env.fire(new EcosGameStateEvent(this, previous, terminal)));
        // The end event only for aborted games: finished games already announced
        // MODE_FINISHED with their result when the results started.
        if (terminal == GameState.ABORTED) {
            safe("end event", () -> this.env.fire(new EcosGameEndEvent(this, this.endReason, null)));
        }
        safe("mode cleanup", () -> this.mode.onGameEnd(this));
        // A shutdown never verifies the arena, whatever the setting.
        boolean verify = this.settings.verifyAfterGame() && !shutdown;
        safe("close the arena", () -> this.env.finished(this, verify, shutdown));
    }

    private void safe(String action, Runnable step) {
        try {
            step.run();
        } catch (Throwable t) {
            this.env.error("Game on " + this.arena.id() + ": could not " + action, t);
        }
    }

    private void transition(GameState next) {
        // stateTicks restarts with every state, so phase timers always count from their own start.
        GameState previous = this.state;
        this.state = next;
        this.stateTicks = 0;
        this.env.fire(new EcosGameStateEvent(this, previous, next));
    }

    /** Housekeeping every tick: expired rejoin slots and AFK kicks. */
    private void housekeeping() {
        // Iterates over a copy because a kick below goes through leave. A DISCONNECTED slot
        // becomes LEFT once rejoinTicks have passed since the disconnect: gone at 1000 with a
        // window of 600 drops at tick 1600.
        for (ParticipantImpl p : new ArrayList<>(this.participants.values())) {
            if (p.state() == ParticipantState.DISCONNECTED
                    && this.ticks - p.disconnectedAt() >= this.settings.rejoinTicks()) {
                p.state(ParticipantState.LEFT);
                broadcast("game.gone", "player", p.name());
            }
        }
        // AFK kicks apply only in live heist rounds with at least two connected players and a
        // positive afkTicks.
        if (this.state != GameState.ROUND_LIVE || this.settings.afkTicks() <= 0
                || !"heist".equals(this.mode.id())
                || connectedCount() < 2) {
            return; // AFK kicks only in live heist rounds with at least two players
        }
        for (ParticipantImpl p : new ArrayList<>(this.participants.values())) {
            if (!p.connected() || p.state() != ParticipantState.PLAYING) {
                continue;
            }
            // Standing on a pressed plate does not count as idling.
            if (holdingPlate(p)) {
                p.idle(0);
                continue;
            }
            // The counter grows by one per live tick: with afkTicks 600 the kick comes on the
            // 600th counted tick.
            p.idle(p.idleTicks() + 1);
            if (p.idleTicks() >= this.settings.afkTicks()) {
                this.env.message(p, "game.afk");
                broadcastExcept(p, "game.afk-other", "player", p.name());
                leave(p, LeaveReason.KICK);
                // The kick can abort the game for lack of players, after which nothing more may
                // run.
                if (this.finished) {
                    return;
                }
            }
        }
    }

    /** Whether a participant stands inside a currently pressed pressure plate. */
    private boolean holdingPlate(ParticipantImpl player) {
        BoundingBox box = player.box();
        // A player without a box is never exempted.
        if (box == null) {
            return false;
        }
        for (InputDef input : this.arena.inputs()) {
            if (input.kind() != InputKind.PLATE) {
                continue;
            }
            try {
                // Only plates the mechanism engine reports as pressed can exempt.
                if (!this.mechanisms.inputOn(input.id())) {
                    continue;
                }
            } catch (RuntimeException ignored) {
                continue; // no exemption when the input cannot be read
            }
            // The plate's block cell up to half a block high: a plate at 10, 64, 5 spans 10, 64, 5
            // to 11, 64.5, 6.
            BoundingBox cell = new BoundingBox(
                    input.x(), input.y(), input.z(), input.x() + 1, input.y() + 0.5, input.z() + 1);
            if (box.overlaps(cell)) {
                return true;
            }
        }
        return false;
    }

    private void broadcast(String key, Object... args) {
        // Reaches connected participants and spectators.
        for (ParticipantImpl p : allMembers()) {
            if (p.connected()) {
                this.env.message(p, key, args);
            }
        }
    }

    private void broadcastExcept(ParticipantImpl except, String key, Object... args) {
        for (ParticipantImpl p : allMembers()) {
            if (p != except && p.connected()) {
                this.env.message(p, key, args);
            }
        }
    }

    String arenaName() {
        return this.arena.id();
    }

    @Override
    public String toString() {
        // Uses rounds(), so before the start it shows the planned count.
        return "Game[" + this.arena.id() + " " + this.mode.id() + " " + this.state
                + " round " + this.round + "/" + rounds() + "]";
    }
}
