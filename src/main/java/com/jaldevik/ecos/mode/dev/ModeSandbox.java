/*
 * Runs a single simulated game through a mode's rule hooks, driven by its own repeating scheduler
 * task instead of a queue. start checks its inputs and builds a SandboxGame with one
 * SandboxParticipant per player. It then opens the arena runtime, mechanism engine and echo
 * controller, calls onGameStart and rounds, starts round 1 and schedules tick. Each tick advances
 * echoes, mechanisms and the mode's onTick; a non-continue signal or the round clock hands off to
 * endRound, which starts the next round or logs the result and calls stop. The game field is the
 * shared state: non-null means running, and stop clears it after cancelling the task and closing
 * the runtime.
 */
package com.jaldevik.ecos.mode.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.game.EndReason;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.mode.GameModeRules;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ModeRegistryImpl;
import com.jaldevik.ecos.mode.ParticipantResult;
import com.jaldevik.ecos.mode.RoundOutcome;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.replay.EchoController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

/**
 * A fake {@link Game} wired to the real mode pipeline, so a mode can be smoke-tested without a queue.
 * One sandbox game at a time; ticks once per server tick on the Bukkit scheduler.
 */
public final class ModeSandbox {

    private final ModeRegistryImpl registry;
    private final EcosPlugin plugin;
    /**
     * Non-null exactly while a sandbox game runs; start refuses a second game and stop sets this
     * back to null.
     */
    private SandboxGame game;
    /**
     * The repeating tick task, cancelled and dropped in stop.
     */
    private BukkitTask task;
    /**
     * Receives every "sim=..." progress line; start replaces it, and it keeps pointing at the last
     * sink after stop.
     */
    private Consumer<String> log = s -> {};

    public ModeSandbox(ModeRegistryImpl registry) {
        this.registry = registry;
        this.plugin = registry.plugin();
    }

    public boolean running() { return game != null; }

    /** The current sim game, or null. */
    public Game game() { return game; }

    /** The sim game a player sits in, or null. */
    public Game gameOf(Player p) {
        // Matching is by UUID against the sandbox members, so a player not passed to start gets
        // null even while a game runs.
        return game != null && game.participant(p.getUniqueId()) != null ? game : null;
    }

    /** Start a sim game. @return null on success, else an error. */
    public String start(String modeId, Arena arena, List<Player> players,
                        int secondsOverride, boolean test, Consumer<String> out) {
        // All checks return before any field changes, so a refused start leaves the sandbox
        // untouched.
        if (game != null) return "a sandbox game is already running (mode sim stop)";
        GameModeRules rules = registry.get(modeId);
        if (rules == null) return "unknown or disabled mode " + modeId;
        if (arena == null || arena.world() == null) return "arena not found or its world is not loaded";
        if (players.isEmpty()) return "no players";
        // A null sink becomes a no-op, so later log.accept calls never need a null check.
        this.log = out == null ? s -> {} : out;

        SandboxGame g = new SandboxGame(arena, rules, test, secondsOverride);
        // Configured teams are assigned round-robin for war; no team for everything else.
        List<String> cfgTeams = registry.war().configTeams();
        int i = 0;
        for (Player pl : players) {
            // For war the configured team list must be non-empty. Example: teams [red, blue] with
            // three players gives red, blue, red; the same index i becomes the spawn index.
            String team = "war".equals(modeId) ? cfgTeams.get(i % cfgTeams.size()) : null;
            g.members.put(pl.getUniqueId(), new SandboxParticipant(pl.getUniqueId(), pl.getName(), i, team));
            i++;
        }
        // Must be set before startRound, which reads the game field rather than taking g as an
        // argument.
        game = g;
        // The runtime, engine and echo controller all exist before onGameStart, so the mode can
        // reach them through the Game accessors.
        g.runtime = plugin.runtimes().open(arena);
        g.engine = plugin.mechanismEngines().create(g);
        g.echoes = plugin.echoControllers().create(g);
        rules.onGameStart(g);
        // Stored once for rounds(); endRound and status call mode.rounds again, so a count that
        // grows during play is seen there.
        g.rounds = rules.rounds(g);
        startRound(1);
        // First run on the next server tick, then once per tick.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        return null;
    }

    public void stop(String reason) {
        SandboxGame g = game;
        // Calling stop with no game is a no-op, so repeated stops are harmless.
        if (g == null) return;
        if (task != null) task.cancel();
        task = null;
        // Each cleanup step has its own try, so a RuntimeException from onGameEnd still lets the
        // echoes and the runtime close and the game field clear.
        try { g.mode.onGameEnd(g); } catch (final RuntimeException e) { plugin.getLogger().warning("sandbox onGameEnd: " + e); }
        try { g.echoes.clear(); if (g.runtime != null) g.runtime.close(false); } catch (final RuntimeException e) { plugin.getLogger().warning("sandbox close: " + e); }
        game = null;
        log.accept("sim=stopped reason=" + reason);
    }

    /** Debug-set a sandbox player's participant state; DEAD also fires the mode's death hook. */
    public boolean setState(Player p, ParticipantState state) {
        if (game == null) return false;
        SandboxParticipant sp = game.members.get(p.getUniqueId());
        if (sp == null) return false;
        sp.state = state;
        // The state is set first so the death hook sees DEAD; the round itself only ends on a
        // later tick's signal or the clock.
        if (state == ParticipantState.DEAD) game.mode.onPlayerDeath(game, sp);
        return true;
    }

    public String status() {
        if (game == null) return "sim=off";
        // The round count is asked from the mode on each call, not taken from the stored value.
        return "sim=on mode=" + game.mode.id() + " arena=" + game.arena.id() + " state=" + game.state
                + " round=" + game.round + "/" + game.mode.rounds(game)
                + " tick=" + game.roundTick + "/" + game.roundTicks();
    }

    // ---- internals ----

    private void startRound(int n) {
        SandboxGame g = game;
        g.round = n;
        g.roundTick = 0;
        // Stays ROUND_INTRO during setup and becomes ROUND_LIVE only after onRoundStart, so tick
        // skips any call made mid-setup.
        g.state = GameState.ROUND_INTRO;
        if (g.runtime != null) g.runtime.journal().restoreNow(); // revert mutations
        World w = g.arena.world();
        // Each player keeps its own spawn; round-robin if fewer spawns.
        List<SpawnDef> spawns = g.arena.spawns();
        for (SandboxParticipant p : g.members.values()) {
            // Only setState can make a player LEFT, and such a player is never reset to PLAYING.
            if (p.state == ParticipantState.LEFT) continue; // players who left stay out of later rounds
            p.state = ParticipantState.PLAYING;
            Player pp = p.player();
            if (pp != null && w != null && !spawns.isEmpty()) {
                // Example: with five players and three spawns, player index 4 uses spawn 4 % 3 =
                // 1.
                pp.teleport(spawns.get(p.spawnIndex % spawns.size()).pos().in(w));
            }
        }
        // Reset before onRoundStart so the mode starts each round against a fresh engine.
        g.engine.reset();
        g.mode.onRoundStart(g, n);
        g.state = GameState.ROUND_LIVE;
        log.accept("sim=round round=" + n + " rounds=" + g.mode.rounds(g) + " seconds=" + g.mode.roundSeconds(g, n));
    }

    private void tick() {
        SandboxGame g = game;
        // Also returns once stop has cleared the game, and during ROUND_END or RESULTS.
        if (g == null || g.state != GameState.ROUND_LIVE) return;
        try {
            // t is taken before the increment, so echoes, engine and onTick all see the same
            // index, starting at 0 each round.
            int t = g.roundTick;
            g.echoes.tick(t);
            g.engine.tick(t, g.actors());
            RoundOutcome tickOutcome = g.mode.onTick(g, t);
            // Example: a 30 s round is 600 ticks; indexes 0 to 599 run, and after t = 599
            // roundTick reaches 600 and the round ends.
            g.roundTick++;
            if (tickOutcome == null) tickOutcome = RoundOutcome.CONTINUE;
            // Any non-continue tick signal ends the round; otherwise the clock does.
            if (tickOutcome == RoundOutcome.CONTINUE && g.roundTick < g.roundTicks()) return;
            endRound(tickOutcome);
        } catch (final RuntimeException e) {
            // One failing tick ends the whole sim instead of failing again on every later tick.
            plugin.getLogger().log(Level.SEVERE, "sandbox tick failed", e);
            stop("error " + e);
        }
    }

    private void endRound(RoundOutcome tickOutcome) {
        SandboxGame g = game;
        g.state = GameState.ROUND_END;
        // The evaluation always runs, even when the tick signal overrides it, so any side effects
        // the mode keeps there still happen.
        RoundOutcome evaluated = g.mode.evaluateRound(g, g.round);
        boolean tickEndsGame = tickOutcome == RoundOutcome.GAME_WON || tickOutcome == RoundOutcome.GAME_LOST || tickOutcome == RoundOutcome.GAME_DECIDED;
        // Example: tick GAME_WON with evaluated CONTINUE gives GAME_WON. Tick ROUND_OVER or
        // CONTINUE defers to the evaluation.
        RoundOutcome outcome = tickEndsGame ? tickOutcome : evaluated; // a game-ending tick signal overrides the evaluation
        log.accept("sim=round-end round=" + g.round + " ticks=" + g.roundTick
                + " tickOutcome=" + tickOutcome + " evaluated=" + evaluated);
        // CONTINUE and ROUND_OVER advance while rounds remain; round 3 of 3 falls through to
        // results, as does any other outcome.
        if (outcome == RoundOutcome.CONTINUE || outcome == RoundOutcome.ROUND_OVER) {
            int next = g.round + 1;
            if (next <= g.mode.rounds(g)) { startRound(next); return; }
        }
        g.state = GameState.RESULTS;
        GameResult result = g.mode.result(g);
        StringBuilder players = new StringBuilder();
        for (ParticipantResult r : result.players()) {
            if (players.length() > 0) players.append(';');
            // Each entry reads like "name:won:stars=2:points=..." and entries are joined with ';'.
            players.append(r.name()).append(':').append(r.won() ? "won" : "lost")
                    .append(":stars=").append(r.stars())
                    .append(":points=").append(r.points())
                    .append(":echoes=").append(r.echoesUsed())
                    .append(":paradoxes=").append(r.paradoxes())
                    .append(":echoKills=").append(r.echoKills());
        }
        log.accept("sim=result mode=" + result.modeId() + " arena=" + result.arenaId()
                + " test=" + result.test() + " winningTeam=" + result.winningTeam()
                + " rounds=" + result.roundsPlayed() + " millis=" + result.millis()
                + " maxEchoes=" + result.maxEchoes() + " players=" + players);
        // stop then runs onGameEnd after the result has been built and logged.
        stop("finished");
    }

    // ---- fakes ----

    private static final class SandboxParticipant implements Participant {
        private final UUID uuid; private final String name; private final int spawnIndex;
        private final String team; // configured team for war, null otherwise
        /**
         * Set to PLAYING by startRound, so it stays WAITING only until round 1 begins.
         */
        private ParticipantState state = ParticipantState.WAITING;
        SandboxParticipant(UUID u, String n, int i, String team) { uuid = u; name = n; spawnIndex = i; this.team = team; }
        @Override public UUID uuid() { return uuid; }
        @Override public String name() { return name; }
        /**
         * Resolved on each call, so it returns null once the player is offline; activeActor and
         * box handle that.
         */
        @Override public Player player() { return Bukkit.getPlayer(uuid); }
        @Override public ParticipantState state() { return state; }
        @Override public int spawnIndex() { return spawnIndex; }
        @Override public String team() { return team; }
        @Override public Map<Integer, Recording> recordings() {
            return Map.of();
        }
        @Override public boolean activeActor() {
            return state == ParticipantState.PLAYING && player() != null;
        }
        @Override public BoundingBox box() {
            Player p = player();
            // An offline participant gets an empty box instead of null.
            return p == null ? new BoundingBox() : p.getBoundingBox();
        }
    }

    /**
     * Non-static so forget and end can reach the sandbox's log and stop.
     */
    private final class SandboxGame implements Game {
        private final UUID id = UUID.randomUUID();
        private final Arena arena;
        private final GameModeRules mode;
        private final boolean test;
        private final int roundSecondsOverride;
        private final Map<UUID, SandboxParticipant> members = new LinkedHashMap<>();
        private GameState state = GameState.STARTING;
        private int round;
        private int rounds;
        private int roundTick;
        private ArenaRuntime runtime;
        private MechanismEngine engine;
        private EchoController echoes;

        SandboxGame(Arena arena, GameModeRules mode, boolean test, int secondsOverride) {
            this.arena = arena; this.mode = mode; this.test = test; this.roundSecondsOverride = secondsOverride;
        }

        @Override public UUID id() { return id; }
        @Override public Arena arena() { return arena; }
        @Override public String modeId() { return mode.id(); }
        @Override public GameModeRules mode() { return mode; }
        @Override public GameState state() { return state; }
        @Override public int round() { return round; }
        @Override public int roundTick() { return roundTick; }
        /**
         * Example: override 0 with a mode saying 45 s gives 900 ticks; override 10 gives 200 ticks
         * in every round.
         */
        @Override public int roundTicks() { return (roundSecondsOverride > 0 ? roundSecondsOverride : mode.roundSeconds(this, round)) * 20; }
        @Override public int rounds() { return rounds; }
        @Override public boolean test() { return test; }
        @Override public Collection<Participant> participants() {
            // Returns a copy, so callers can't add or remove members through it.
            return new ArrayList<Participant>(members.values());
        }
        @Override public Participant participant(UUID id) { return members.get(id); }
        @Override public ArenaRuntime runtime() { return runtime; }
        @Override public EchoController echoes() { return echoes; }
        @Override public MechanismEngine mechanisms() { return engine; }
        @Override public List<Recording> activeRecordings() { return List.of(); }
        @Override public void forget(Recording recording) {
            log.accept("sim=forget recording=" + (recording == null ? "null" : recording.id()));
        }
        /**
         * No-op because the sandbox's own tick drives the round loop.
         */
        @Override public void endOfLiveTick(RoundOutcome outcome) { }
        @Override public void tickOutsideRound() { }
        /**
         * Any end request from the mode routes to stop.
         */
        @Override public void end(EndReason reason) { stop("end " + reason); }
    }
}
