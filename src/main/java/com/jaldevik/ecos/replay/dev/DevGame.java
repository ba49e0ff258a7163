/*
 * In-memory Game for dev tooling. Its state starts at ROUND_LIVE, and its round, tick and round
 * length are set directly through setTiming. The echo controller and mechanism engine are supplied
 * afterwards through attach. Participants are DevParticipant records that resolve to online
 * players by uuid. Recordings live in one list that both recordings() and activeRecordings()
 * expose and that forget removes from. Its DevMode rules always continue the round and only report
 * echo kills and loot to the log consumer given at construction.
 */
package com.jaldevik.ecos.replay.dev;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.EndReason;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.mode.GameModeRules;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.RoundOutcome;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.EchoController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * A minimal in-memory game for dev testing: always live, with fixed rounds and timing set by hand.
 */
public final class DevGame implements Game {
    /**
     * Random per instance, so each dev game has its own id; for example, DevEventLog.paradoxes
     * groups entries by that id.
     */
    private final UUID id = UUID.randomUUID();
    private final Arena arena;
    private final ArenaRuntime runtime;
    private final List<Participant> participants = new ArrayList<>();
    private final List<Recording> recordings = new ArrayList<>();
    private final DevMode mode;
    private EchoController echoes;
    private MechanismEngine mechanisms;
    /**
     * Only end() assigns this, and it sets ABORTED.
     */
    private GameState state = GameState.ROUND_LIVE;
    private int round;
    private int roundTick;
    /**
     * 400 until setTiming overrides it; it is not derived from DevMode.roundSeconds.
     */
    private int roundTicks = 400;

    /**
     * The rules string becomes DevMode's id, which modeId() and the result report.
     */
    DevGame(Arena arena, ArenaRuntime runtime, String rules, Consumer<String> log) {
        this.arena = arena;
        this.runtime = runtime;
        this.mode = new DevMode(rules, log);
    }

    /**
     * echoes() and mechanisms() return null until this is called.
     */
    void attach(EchoController echoes, MechanismEngine mechanisms) {
        this.echoes = echoes;
        this.mechanisms = mechanisms;
    }

    void addPlayer(Player player, String team) {
        addParticipant(player.getUniqueId(), player.getName(), team);
    }

    void addParticipant(UUID uuid, String name, String team) {
        // Adding a uuid that is already present replaces the earlier participant and moves it to
        // the end, so one uuid appears at most once.
        participants.removeIf(p -> p.uuid().equals(uuid));
        participants.add(new DevParticipant(uuid, name, team));
    }

    /**
     * All three values are set as given, with no range checks; endOfLiveTick then counts roundTick
     * up from the given tick.
     */
    void setTiming(int round, int tick, int length) {
        this.round = round;
        this.roundTick = tick;
        this.roundTicks = length;
    }

    /**
     * Returns the live list itself, so additions made through it show up in activeRecordings.
     */
    List<Recording> recordings() {
        return recordings;
    }

    DevMode devMode() {
        return mode;
    }

    @Override public UUID id() { return id; }
    @Override public Arena arena() { return arena; }
    @Override public String modeId() { return mode.id(); }
    @Override public GameModeRules mode() { return mode; }
    @Override public GameState state() { return state; }
    @Override public int round() { return round; }
    @Override public int roundTick() { return roundTick; }
    @Override public int roundTicks() { return roundTicks; }
    /**
     * Fixed at 9, the same value DevMode.rounds returns.
     */
    @Override public int rounds() { return 9; }

    @Override public boolean test() { return true; }

    @Override public Collection<Participant> participants() { return participants; }

    @Override
    public Participant participant(UUID uuid) {
        // Linear scan in insertion order; null when no participant has the uuid.
        for (Participant p : participants) {
            if (p.uuid().equals(uuid)) return p;
        }
        return null;
    }

    @Override public ArenaRuntime runtime() { return runtime; }
    @Override public EchoController echoes() { return echoes; }
    @Override public MechanismEngine mechanisms() { return mechanisms; }
    @Override public List<Recording> activeRecordings() { return recordings; }
    @Override public void forget(Recording recording) { recordings.remove(recording); }
    /**
     * The reason is not stored; only the state changes, to ABORTED.
     */
    @Override public void end(EndReason reason) { state = GameState.ABORTED; }
    /**
     * The outcome is ignored; each call only advances roundTick by one, so round and state never
     * change here.
     */
    @Override public void endOfLiveTick(RoundOutcome outcome) { roundTick++; }
    @Override public void tickOutsideRound() {}

    /** A participant backed by whichever online player has its uuid; disconnected when none. */
    record DevParticipant(UUID uuid, String name, String team) implements Participant {
        /**
         * Looked up on every call, so state, activeActor and box follow the player going online or
         * offline.
         */
        @Override public Player player() { return Bukkit.getPlayer(uuid); }
        @Override public ParticipantState state() {
            return player() == null ? ParticipantState.DISCONNECTED : ParticipantState.PLAYING;
        }
        @Override public int spawnIndex() { return 0; }
        /**
         * A fresh empty map on every call, so nothing is kept per participant.
         */
        @Override public Map<Integer, Recording> recordings() { return new TreeMap<>(); }
        @Override public boolean activeActor() { return player() != null; }
        @Override public BoundingBox box() {
            Player p = player();
            return p == null ? null : p.getBoundingBox();
        }
    }

    /** Rules that never end a round and only log echo kills and loot. */
    static final class DevMode implements GameModeRules {
        private final String id;
        private final Consumer<String> log;

        DevMode(String id, Consumer<String> log) {
            this.id = id;
            this.log = log;
        }

        @Override public String id() { return id; }
        @Override public int rounds(Game game) { return 9; }
        @Override public int roundSeconds(Game game, int round) { return 20; }
        @Override public void onGameStart(Game game) {}
        @Override public void onRoundStart(Game game, int round) {}
        /**
         * Both the per-tick check and the round evaluation return CONTINUE, so these rules never
         * end a round.
         */
        @Override public RoundOutcome onTick(Game game, int round) { return RoundOutcome.CONTINUE; }
        @Override public RoundOutcome evaluateRound(Game game, int round) { return RoundOutcome.CONTINUE; }
        @Override public boolean keepRecording(Game game, Recording recording) { return true; }

        @Override
        public void onEchoKilled(Game game, Echo echo, Entity killer) {
            // The killer is logged as "none" when no killer entity is given.
            log.accept("mode=echo-killed echo=" + echo.index() + " killer="
                + (killer == null ? "none" : killer.getName()));
        }

        @Override
        public void onEchoLoot(Game game, Echo echo, int lootId) {
            log.accept("mode=echo-loot echo=" + echo.index() + " loot=" + lootId);
        }

        @Override public void onPlayerDeath(Game game, Participant participant) {}
        @Override public boolean friendlyFire(Game game) { return false; }
        /**
         * Built from the arena id, this mode's id and the game's current round, with an empty
         * player list and zero time and echoes.
         */
        @Override public GameResult result(Game game) {
            return new GameResult(game.arena().id(), id, true,
                List.of(), null, game.round(), 0L, 0);
        }
    }
}
