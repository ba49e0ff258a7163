/*
 * Runs the plugin's games: it keeps running games by lower-cased arena id, binds each player or
 * spectator uuid to one game, and holds per-mode FIFO queues of uuids. A join goes through joinOne
 * to joinMode or joinArena. joinArena creates a game lazily, fires the join event and captures a
 * snapshot before it registers the game and binding. Games call back into finished and detached.
 * finished drops bindings, marks the arena closing while its runtime restores asynchronously, then
 * re-runs the queues. start must run before joins or spectating, because it creates the snapshot
 * store, environment and listener those paths use.
 */
package com.jaldevik.ecos.game;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosPlayerJoinGameEvent;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.mode.GameModeRules;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.platform.PlatformFactory;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.ui.UiService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * The game kernel: owns the running games, the join queues, player membership and
 * placement, and crash-restore.
 *
 * <h2>Queues</h2>
 * A queue entry is permission-checked, combat-guarded, and FIFO per mode. Queues are
 * scanned when a player leaves, when an arena is restored, and once every 20 ticks.
 * An entry is a uuid, not a Player: a queued player who has gone offline is dropped.
 */
public final class GameManagerImpl implements GameManager {

    /**
     * Named by string and built through PlatformFactory at runtime, and only when Platform reports
     * Paper.
     */
    private static final String PAPER_POST_RESPAWN = "com.jaldevik.ecos.platform.paper.game.PaperPostRespawn";

    private final EcosPlugin plugin;
    /**
     * Keyed by key(arena), so lookups must lower-case ids. An entry exists from the first join
     * that creates the game until finished removes it.
     */
    private final Map<String, GameImpl> games = new LinkedHashMap<>();
    /** Arenas whose restore is still finishing; joining them waits. */
    private final Set<String> closing = new HashSet<>();
    /** Per-mode FIFO queues, keyed by mode id, holding uuids. */
    private final Map<String, LinkedHashSet<UUID>> queues = new LinkedHashMap<>();
    /**
     * Holds both players and spectators, with at most one game per uuid. Joins, spectating and
     * rejoin add entries; leave, quit, detached, finished and shutdown remove them.
     */
    private final Map<UUID, GameImpl> members = new HashMap<>();
    /** Players whose send-back waits until they have respawned. */
    private final Map<UUID, LeaveReason> sendBackAfterRespawn = new HashMap<>();
    /**
     * Wall-clock milliseconds of the last hit, written by hit and read by combatSecondsLeft; quit
     * removes the entry.
     */
    private final Map<UUID, Long> lastHit = new HashMap<>();
    /** Tag key of the clapper item. */
    private final NamespacedKey clapperKey;

    /**
     * snapshots, env and listener stay null until start; several methods check for null to cope
     * with calls made before then.
     */
    private SnapshotStore snapshots;
    private PaperGameEnv env;
    private GameListener listener;
    private Listener postRespawn;
    /**
     * Holds defaults until start or reload reads the plugin config.
     */
    private GameSettings settings = GameSettings.defaults();
    /**
     * Set by beginShutdown and shutdown; while it is set, joinOne, startTest, spectate, handleJoin
     * and processQueues refuse to act.
     */
    private boolean shuttingDown;
    /**
     * Counts tick calls so queue scans happen on every 20th one.
     */
    private long tickCount;

    public GameManagerImpl(EcosPlugin plugin) {
        this.plugin = plugin;
        this.clapperKey = new NamespacedKey(plugin, "clapper");
    }

    NamespacedKey clapperKey() {
        return clapperKey;
    }

    /** Wire the manager live: settings, listeners, and — on Paper — the respawn event. */
    @Override
    public void start() {
        this.settings = GameSettings.from(plugin.getConfig());
        // The store is created before env because the environment is built with it.
        this.snapshots = new SnapshotStore(
                new File(plugin.getDataFolder(), "snapshots"), plugin.getLogger());
        this.env = new PaperGameEnv(plugin, this, snapshots);
        this.listener = new GameListener(plugin, this);
        Bukkit.getPluginManager().registerEvents(listener, plugin);
        // If creating or registering the Paper listener throws, postRespawn is reset to null, so
        // postRespawnEvent reports false and the Spigot path handles respawns.
        if (Platform.get().isPaper()) {
            try {
                this.postRespawn = PlatformFactory.create(PAPER_POST_RESPAWN, Listener.class, plugin);
                Bukkit.getPluginManager().registerEvents(postRespawn, plugin);
            } catch (RuntimeException e) {
                // Without the event the Spigot respawn path is used.
                postRespawn = null;
                plugin.getLogger().log(Level.WARNING,
                        "PlayerPostRespawnEvent not available; using the Spigot way", e);
            }
        }
    }

    /** The Paper post-respawn signal. */
    public void afterRespawn(Player player) {
        // Ignored before start, when no listener exists yet.
        if (listener != null) listener.afterRespawn(player);
    }

    /** A send-back was ordered: finish it once the body respawns. */
    void sendBackAfterRespawn(UUID uuid, LeaveReason reason) {
        // A second order for the same uuid replaces the earlier reason.
        sendBackAfterRespawn.put(uuid, reason);
    }

    boolean waitsSendBack(UUID uuid) {
        return sendBackAfterRespawn.containsKey(uuid);
    }

    /** Respawn signal (either flavor): deliver the pending send-back, if any. */
    boolean finishSendBack(Player player) {
        // The entry is removed before delivery, so a later respawn signal for the same player
        // finds nothing and returns false.
        LeaveReason reason = sendBackAfterRespawn.remove(player.getUniqueId());
        if (reason == null || env == null) return false;
        env.sendBackNow(player, reason);
        return true;
    }

    /** Whether respawn is Paper's post-respawn event rather than Spigot's PlayerRespawnEvent. */
    boolean postRespawnEvent() {
        return postRespawn != null;
    }

    @Override
    public void reload() {
        this.settings = GameSettings.from(plugin.getConfig());
    }

    @Override
    public void beginShutdown() {
        // Games are halted but stay registered; shutdown tears them down later.
        this.shuttingDown = true;
        // New joins are refused from here on.
        for (GameImpl game : games.values()) game.halt();
    }

    @Override
    public void shutdown() {
        this.shuttingDown = true;
        // Iterates a copy because finished removes entries from games, so any callback from
        // shutdownNow cannot disturb the loop; catching Throwable lets the remaining games still
        // stop.
        for (GameImpl game : new ArrayList<>(games.values())) {
            try {
                game.shutdownNow();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Could not stop the game on "
                        + game.arena().id(), t);
            }
        }
        // Maps are cleared after every game has had its chance to stop and call back.
        games.clear();
        members.clear();
        queues.clear();
        if (listener != null) HandlerList.unregisterAll(listener);
        if (postRespawn != null) HandlerList.unregisterAll(postRespawn);
    }

    GameSettings settings() {
        return settings;
    }

    // ------------------------------------------------------------------ join

    /** A party's leader brings its online members along: into the leader's game, or the same queue. */
    @Override
    public boolean join(Player player, String target) {
        boolean joined = joinOne(player, target);
        // The party is looked up only after a successful join and when the UI is a UiService;
        // otherwise the list is empty and no members follow.
        List<UUID> party = joined && plugin.ui() instanceof UiService ui ? ui.partyOf(player.getUniqueId()) : List.of();
        // Only the leader, the first uuid of a party of two or more, pulls members in; a
        // non-leader joining brings no one.
        if (party.size() > 1 && party.get(0).equals(player.getUniqueId())) {
            // game is null when the leader was queued rather than placed, since joinMode returns
            // true from queue; members then join the same target and end up in a game or a queue
            // by the same routing.
            GameImpl game = members.get(player.getUniqueId());
            for (UUID id : party.subList(1, party.size())) {
                Player member = Bukkit.getPlayer(id);
                // Offline members and members already bound to a game are skipped.
                if (member == null || members.containsKey(id)) continue;
                // A member who does not fit into the leader's game waits in the queue of its mode.
                if (game != null && !game.joinable()) queue(member, game.modeId());
                else joinOne(member, game != null ? game.arena().id() : target);
            }
        }
        return joined;
    }

    private boolean joinOne(Player player, String target) {
        if (shuttingDown) {
            plugin.msg().send(player, "join.shutting-down");
            return false;
        }
        UUID uuid = player.getUniqueId();
        GameImpl bound = members.get(uuid);
        // On the results screen a join first takes the player out of the finished game.
        if (bound != null && bound.state() == GameState.RESULTS) leave(player, LeaveReason.COMMAND);
        if (members.containsKey(uuid)) {
            plugin.msg().send(player, "join.already");
            return false;
        }
        if (plugin.editor() != null && plugin.editor().isEditing(player)) {
            plugin.msg().send(player, "join.editing-self");
            return false;
        }
        // A positive value is the whole seconds of combat cooldown left, shown to the player.
        int left = combatSecondsLeft(player);
        if (left > 0) {
            plugin.msg().send(player, "join.combat", "seconds", left);
            return false;
        }
        // The target is trimmed and lower-cased; null or blank falls back to the stored last mode,
        // which joinArena records on every join.
        String name = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) {
            // The mode you last played, falling back to "heist".
            name = plugin.settings() == null ? "heist"
                    : plugin.settings().get(uuid, "last-mode", "heist");
        }
        // Any queue entry is removed before routing; a full mode puts the player back into a queue
        // through joinMode.
        dequeue(uuid);	// one place you are: the join replaces any wait.
        // Modes are tried before arenas, so a name that is both a mode id and an arena id joins by
        // mode.
        GameModeRules mode = plugin.modes().get(name);
        if (mode != null) return joinMode(player, mode, true);
        Arena arena = plugin.arenas().get(name);
        if (arena == null) {
            plugin.msg().send(player, "join.unknown", "target", name);
            return false;
        }
        // No mode is passed, so joinArena picks one with firstMode if it has to create the game.
        return joinArena(player, arena, null, true, false, 0);
    }

    @Override
    public void leave(Player player, LeaveReason reason) {
        UUID uuid = player.getUniqueId();
        // A queued player only leaves the queue; no game is touched and no queue scan follows.
        if (dequeue(uuid)) {
            if (reason == LeaveReason.COMMAND) plugin.msg().send(player, "queue.left");
            return;
        }
        GameImpl game = members.get(uuid);
        if (game == null) {
            if (reason == LeaveReason.COMMAND) plugin.msg().send(player, "join.not-in-game");
            return;
        }
        Participant p = game.member(uuid);
        // The binding is removed before game.leave, so the player counts as free during any
        // callback from the game and in the queue scan below.
        members.remove(uuid);
        if (p != null) game.leave((ParticipantImpl) p, reason);
        if (reason == LeaveReason.COMMAND) plugin.msg().send(player, "join.left");
        else if (reason == LeaveReason.KICK) plugin.msg().send(player, "join.kicked");
        // The freed seat may let a queued player in.
        processQueues();
    }

    @Override
    public Game gameOf(Player player) {
        return player == null ? null : members.get(player.getUniqueId());
    }

    @Override
    public Game gameOf(String arenaId) {
        return arenaId == null ? null : games.get(arenaId.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<Game> games() {
        // Returns a read-only view of a copy, so callers see a fixed list even if games change
        // later.
        return Collections.unmodifiableCollection(new ArrayList<>(games.values()));
    }

    @Override
    public Game startTest(Player player, Arena arena, String mode, int rounds) {
        // Any player already bound to a game is refused; a queued player is dequeued first.
        if (shuttingDown || arena == null) return null;
        if (members.containsKey(player.getUniqueId())) {
            plugin.msg().send(player, "join.already");
            return null;
        }
        dequeue(player.getUniqueId());
        // A blank mode means the first listed mode the player may use.
        String modeId = mode == null || mode.isBlank()
                ? firstMode(arena, player) : mode.toLowerCase(Locale.ROOT);
        if (modeId == null || plugin.modes().get(modeId) == null) {
            plugin.msg().send(player, "join.no-mode", "arena", arena.id());
            return null;
        }
        // A forced join skips the enabled, editor, arena-permission and mode-permission checks,
        // and always creates a new game; rounds below zero become 0.
        if (!joinArena(player, arena, modeId, true, true, Math.max(0, rounds))) return null;
        // Only a freshly created game can be here, since a forced join refuses an arena that
        // already has a game.
        GameImpl game = games.get(key(arena));	// forced join created it
        if (game == null) return null;
        // A test starts at once.
        game.forceStart();
        plugin.msg().send(player, "game.test-started", "arena", arena.id(), "mode",
                modeId, "rounds", game.rounds());
        return game;
    }

    @Override
    public void forceStart(String arenaId) {
        // Unknown arena ids are ignored; the cast holds because games holds only GameImpl.
        GameImpl game = (GameImpl) gameOf(arenaId);
        if (game != null) game.forceStart();
    }

    @Override
    public void stop(String arenaId) {
        GameImpl game = (GameImpl) gameOf(arenaId);
        if (game != null) game.end(EndReason.FORCED_STOP);
    }

    @Override
    public void skipRound(String arenaId) {
        GameImpl game = (GameImpl) gameOf(arenaId);
        if (game != null) game.skip();
    }

    // ------------------------------------------------------------------ crash restore + reattach

    /** Crash-restore a pending capture for this player, then reattach if their game lives. */
    @Override
    public void handleJoin(Player player) {
        // The restore runs before any reattach, with the maximum capture age taken from config, 7
        // days by default.
        if (shuttingDown || snapshots == null) return;
        UUID uuid = player.getUniqueId();
        SnapshotStore.Pending pending = snapshots.restorePending(player, fallbackLocation(),
                returnLocation(), plugin.getConfig().getInt("shared.shutdown-restore-max-days", 7));
        switch (pending) {
            case RESTORED -> {
                // Clear the flags the crashed session may have left set.
                player.setInvulnerable(false);
                player.setCollidable(true);
                plugin.msg().send(player, "game.restored");
            }
            case TOO_OLD -> plugin.msg().send(player, "game.restore-too-old");
            case CORRUPT, FAILED -> plugin.msg().send(player, "game.restore-failed");
            default -> { }
        }
        // A disconnected participant of a still-running arena of ours rejoins.
        for (GameImpl game : games.values()) {
            if (game.participant(uuid) instanceof ParticipantImpl p
                    && p.state() == ParticipantState.DISCONNECTED) {
                // A capture that is too old, corrupt or failed to restore stops the rejoin, so the
                // player is not returned to the arena.
                if (pending == SnapshotStore.Pending.TOO_OLD
                        || pending == SnapshotStore.Pending.CORRUPT
                        || pending == SnapshotStore.Pending.FAILED) return;
                EcosPlayerJoinGameEvent join = new EcosPlayerJoinGameEvent(player, game.arena(),
                        game.modeId());
                Bukkit.getPluginManager().callEvent(join);
                if (join.isCancelled()) return;
                // Capture the current session (of the rejoining body) for future crashes.
                if (!snapshots.capture(player)) {
                    plugin.msg().send(player, "join.snapshot-failed");
                    return;
                }
                // The binding is added only when the game accepts the rejoin.
                if (game.rejoin(p, player)) members.put(uuid, game);
                return;
            }
        }
    }

    // ------------------------------------------------------------------ state, spectator

    @Override
    public boolean toggleReady(Player player) {
        // null asks the game to toggle; true means the game accepted a change.
        return ready(player, null) != null;
    }

    /** Set the ready flag of the player's own game (null toggles). */
    public Boolean ready(Player player, Boolean value) {
        GameImpl game = members.get(player.getUniqueId());
        if (game == null) {
            plugin.msg().send(player, "join.not-in-game");
            return null;
        }
        // A null result means the game does not take ready flags in its current state.
        Boolean now = game.setReady(player.getUniqueId(), value);
        if (now == null) {
            plugin.msg().send(player, "waiting.ready-not-now");
        } else {
            plugin.msg().send(player, now ? "waiting.ready" : "waiting.not-ready");
        }
        return now;
    }

    @Override
    public boolean spectate(Player player, Game game) {
        if (game == null) {
            plugin.msg().send(player, "spectate.no-game", "target", "-");
            return false;
        }
        return spectate(player, game.arena().id());
    }

    @Override
    public int queuePosition(Player player) {
        return player == null ? 0 : queuePosition(player.getUniqueId());
    }

    /**
     * Spectate a running game of ours, by arena id or player name. Snapshot-backed like
     * joining.
     */
    public boolean spectate(Player player, String target) {
        // Spectating goes through the same refusal checks as joining: shutdown, disabled
        // spectators, an existing binding, editing and combat cooldown.
        if (shuttingDown) return false;
        if (!settings.spectatorsEnabled()) {
            plugin.msg().send(player, "spectate.disabled");
            return false;
        }
        UUID uuid = player.getUniqueId();
        if (members.containsKey(uuid)) {
            plugin.msg().send(player, "join.already");
            return false;
        }
        String name = target == null ? "" : target.trim();
        // The target is tried as an arena id first, then as an exact online player name, whose
        // game is used.
        GameImpl game = games.get(name.toLowerCase(Locale.ROOT));
        if (game == null) {
            Player watched = Bukkit.getPlayerExact(name);
            if (watched != null) game = members.get(watched.getUniqueId());
        }
        // Only games past WAITING and STARTING that are not finished can be watched.
        if (game == null || game.finished()
                || game.state() == GameState.WAITING || game.state() == GameState.STARTING) {
            plugin.msg().send(player, "spectate.no-game", "target", name);
            return false;
        }
        if (plugin.editor() != null && plugin.editor().isEditing(player)) {
            plugin.msg().send(player, "join.editing-self");
            return false;
        }
        int left = combatSecondsLeft(player);
        if (left > 0) {
            plugin.msg().send(player, "join.combat", "seconds", left);
            return false;
        }
        dequeue(uuid);
        // Spectators are snapshot-backed like players, so leaving can restore them.
        if (!snapshots.capture(player)) {
            plugin.msg().send(player, "join.snapshot-failed");
            return false;
        }
        // The true flag builds the participant as a spectator; the binding in members makes leave
        // and quit treat it like a player's.
        ParticipantImpl spectator = ParticipantImpl.of(player, true);
        members.put(uuid, game);
        game.addSpectator(spectator);
        plugin.msg().send(player, "spectate.joined", "arena", game.arena().id());
        return true;
    }

    /** Play the replay again for the player's game. */
    public boolean watchReplay(Player player) {
        GameImpl game = members.get(player.getUniqueId());
        // watchReplayAgain reports whether a replay could be played; false, or no game, sends the
        // unavailable message.
        boolean watched = game != null && game.watchReplayAgain();
        if (!watched) plugin.msg().send(player, "replay.unavailable");
        return watched;
    }

    /** Forward a cut request to the player's game. */
    public boolean cut(Player player) {
        GameImpl game = members.get(player.getUniqueId());
        return game != null && game.cut(player.getUniqueId());
    }

    /** Record a team preference in the player's game; null passes no team. */
    public boolean preferTeam(Player player, String team) {
        GameImpl game = members.get(player.getUniqueId());
        return game != null && game.preferTeam(player.getUniqueId(),
                team == null ? null : team.toLowerCase(Locale.ROOT));
    }

    /** 1-based position in any queue, 0 if not queued. */
    public int queuePosition(UUID uuid) {
        // queue removes the player from every queue before adding, so at most one queue holds a
        // uuid; for example the third entry of its mode queue returns 3.
        for (LinkedHashSet<UUID> queue : queues.values()) {
            int i = 1;
            for (UUID u : queue) {
                if (u.equals(uuid)) return i;
                i++;
            }
        }
        return 0;
    }

    /** Running (non-waiting) game count, for the developer status surface. */
    int runningCount() {
        // A game counts while it is not finished and has passed WAITING and STARTING.
        int count = 0;
        for (GameImpl game : games.values()) {
            GameState state = game.state();
            if (!game.finished() && state != GameState.WAITING && state != GameState.STARTING) {
                count++;
            }
        }
        return count;
    }

    /** Live echo count across all our arenas, for the developer status surface. */
    int totalEchoes() {
        int echoes = 0;
        // Sums the size of each game's activeRecordings list.
        for (GameImpl game : games.values()) echoes += game.activeRecordings().size();
        return echoes;
    }

    // ------------------------------------------------------------------ placement

    /** Join by mode: route to the live game in this mode with the most players, else open one. */
    private boolean joinMode(Player player, GameModeRules mode, boolean notify) {
        // Player-driven joins queue the player when no room exists.
        return joinMode(player, mode, notify, true);
    }

    private boolean joinMode(Player player, GameModeRules mode, boolean notify, boolean queueIfFull) {
        String modeId = mode.id();
        // Mode permission is checked once up front, before any arena is considered.
        if (!player.hasPermission("ecos.mode." + modeId)) {
            if (notify) plugin.msg().send(player, "join.no-permission-mode", "mode", modeId);
            return false;
        }
        Arena bestRunning = null;
        int bestCount = 0;
        List<Arena> startable = new ArrayList<>();
        // Among running games, the joinable one in this mode with the most connected players wins,
        // and a tie keeps the earlier arena; for example counts 2 and 3 pick the 3. The comparison
        // is strict and starts at 0, so a game with no connected players is never picked.
        for (Arena arena : plugin.arenas().playable(modeId)) {
            if (!usable(player, arena)) continue;
            GameImpl game = games.get(key(arena));
            if (game == null) {
                if (!closing.contains(key(arena)) && plugin.runtimes().ready(arena.id())) {
                    startable.add(arena);
                }
            } else if (game.joinable() && game.modeId().equals(modeId)
                    && game.connectedCount() > bestCount) {
                bestCount = game.connectedCount();
                bestRunning = arena;
            }
        }
        Arena target = bestRunning;
        // With no running game to join, a free arena whose runtime is ready is chosen at random to
        // open a new game.
        if (target == null && !startable.isEmpty()) {
            target = startable.get(ThreadLocalRandom.current().nextInt(startable.size()));
        }
        if (target != null) return joinArena(player, target, modeId, notify, false, 0);
        // processQueues passes queueIfFull false because it has already removed the entry and
        // rechecked room.
        return queueIfFull && queue(player, modeId);
    }

    @Override
    public boolean queue(Player player, String modeId) {
        // When queues are disabled in config, the player is told no arena is free and nothing is
        // queued.
        if (plugin.getConfig().getBoolean("join.queue", true)) {
            dequeue(player.getUniqueId());	// at most one queue
            queues.computeIfAbsent(modeId, k -> new LinkedHashSet<>()).add(player.getUniqueId());
            plugin.msg().send(player, "queue.joined", "mode", modeId, "position",
                    queuePosition(player.getUniqueId()));
            return true;
        }
        plugin.msg().send(player, "join.no-arena", "mode", modeId);
        return false;
    }

    /** Arena is usable by this player right now: enabled, instantiated, permitted, not under edit. */
    private boolean usable(Player player, Arena arena) {
        // Mirrors joinArena's unforced checks so selection never picks an arena that joinArena
        // would refuse.
        if (!arena.enabled() || arena.world() == null) return false;
        if (plugin.editor() != null && plugin.editor().isBeingEdited(arena.id())) return false;
        String perm = arena.permission();
        return perm == null || perm.isEmpty() || player.hasPermission("ecos.arena." + perm);
    }

    /** Join a specific arena, starting its game lazily when the first player arrives. */
    private boolean joinArena(Player player, Arena arena, String modeId,
            boolean notify, boolean forced, int testRounds) {
        String arenaId = arena.id();
        // forced skips the enabled, editor and permission checks, but a missing world still
        // refuses.
        if (!arena.enabled() && !forced) {
            if (notify) plugin.msg().send(player, "join.disabled", "arena", arenaId);
            return false;
        }
        if (!forced && plugin.editor() != null && plugin.editor().isBeingEdited(arenaId)) {
            if (notify) plugin.msg().send(player, "join.editing", "arena", arenaId);
            return false;
        }
        String perm = arena.permission();
        if (!forced && perm != null && !perm.isEmpty()
                && !player.hasPermission("ecos.arena." + perm)) {
            if (notify) plugin.msg().send(player, "join.no-permission-arena", "arena", arenaId);
            return false;
        }
        if (arena.world() == null) {
            if (notify) plugin.msg().send(player, "join.world-missing", "arena", arenaId);
            return false;
        }
        GameImpl game = games.get(key(arena));
        boolean created = false;
        if (game == null) {
            // An arena still restoring from its last game, or whose runtime is not ready, cannot
            // open a new game.
            if (closing.contains(key(arena)) || !plugin.runtimes().ready(arenaId)) {
                if (notify) plugin.msg().send(player, "join.resetting", "arena", arenaId);
                return false;
            }
            // With no mode given, firstMode picks one; the mode must be known and listed by the
            // arena.
            String mode = modeId != null ? modeId : firstMode(arena, player);
            GameModeRules rules = mode == null ? null : plugin.modes().get(mode);
            if (rules == null || !arena.modes().contains(mode)) {
                if (notify) plugin.msg().send(player, "join.no-mode", "arena", arenaId);
                return false;
            }
            game = createGame(arena, rules, forced, testRounds);
            created = true;
        } else {
            // A forced join needs a fresh game, so any existing game is reported as running.
            if (forced) {
                if (notify) plugin.msg().send(player, "join.running", "arena", arenaId);
                return false;
            }
            // Joining is possible only while a game is in WAITING or STARTING.
            if (game.finished() || (game.state() != GameState.WAITING
                    && game.state() != GameState.STARTING)) {
                if (notify) plugin.msg().send(player, "join.running", "arena", arenaId);
                return false;
            }
            if (game.connectedCount() >= game.maxPlayers()) {
                if (notify) plugin.msg().send(player, "join.full", "arena", arenaId);
                return false;
            }
            // A mode-specific join never lands in a game of another mode.
            if (modeId != null && !modeId.equals(game.modeId())) {
                if (notify) plugin.msg().send(player, "join.running", "arena", arenaId);
                return false;
            }
        }
        // Checked here as well because a direct arena join does not pass through joinMode.
        if (!forced && !player.hasPermission("ecos.mode." + game.modeId())) {
            if (notify) plugin.msg().send(player, "join.no-permission-mode", "mode", game.modeId());
            return false;
        }
        // A listener can cancel the join before any state changes.
        EcosPlayerJoinGameEvent join = new EcosPlayerJoinGameEvent(player, arena, game.modeId());
        Bukkit.getPluginManager().callEvent(join);
        if (join.isCancelled()) return false;
        // Capture the player's current session before prepare owns the body.
        if (!snapshots.capture(player)) {
            plugin.msg().send(player, "join.snapshot-failed");
            return false;
        }
        if (created) games.put(key(arena), game);
        ParticipantImpl participant = ParticipantImpl.of(player, false);
        // The binding is made before addPlayer, so callbacks from the game already find the player
        // bound.
        members.put(player.getUniqueId(), game);
        game.addPlayer(participant);
        // The stored mode is what a later join with no target falls back to.
        if (plugin.settings() != null && plugin.getConfig().getBoolean("join.remember-last-mode", true)) {
            plugin.settings().set(player.getUniqueId(), "last-mode", game.modeId());
        }
        // The count includes the player just added; for example the second player sees 2 of max.
        int n = game.connectedCount();
        plugin.msg().send(player, "join.joined", "arena", arenaId, "mode", game.modeId(),
                "players", n, "max", game.maxPlayers());
        for (Participant other : game.participants()) {
            Player online = other.player();
            if (online != null && online != player) {
                plugin.msg().send(online, "waiting.player-joined", "player", player.getName(),
                        "players", n, "max", game.maxPlayers());
            }
        }
        // Forced tests start alone, so they skip the need-players hint.
        if (!forced && n < game.minPlayers()) {
            plugin.msg().send(player, "waiting.need-players", "players", n, "min", game.minPlayers());
        }
        return true;
    }

    /** Build a fresh game for an opening arena; framework settings fill the mode gaps. */
    private GameImpl createGame(Arena arena, GameModeRules mode, boolean forced, int testRounds) {
        String modeId = mode.id();
        // A positive value from the arena wins; otherwise config is read, defaulting to 1 minimum
        // and 4 maximum.
        int minPlayers = arena.minPlayers(modeId) > 0 ? arena.minPlayers(modeId)
                : plugin.getConfig().getInt("modes." + modeId + ".min-players", 1);
        int maxPlayers = arena.maxPlayers(modeId) > 0 ? arena.maxPlayers(modeId)
                : plugin.getConfig().getInt("modes." + modeId + ".max-players", 4);
        // A forced test game always needs only one player.
        if (forced) minPlayers = 1;	// a test starts alone
        List<String> teams = new ArrayList<>();
        // Team names are lower-cased and blank entries skipped; without teams the team size is 0.
        for (String team : plugin.getConfig().getStringList("modes." + modeId + ".teams")) {
            if (team != null && !team.isBlank()) teams.add(team.toLowerCase(Locale.ROOT));
        }
        int teamSize = teams.isEmpty() ? 0
                : plugin.getConfig().getInt("modes." + modeId + ".team-size", 0);
        // Max is raised to at least min; for example min 6 and max 4 give max 6.
        return new GameImpl(arena, mode, env, settings, forced, testRounds, minPlayers,
                Math.max(minPlayers, maxPlayers), teams, teamSize);
    }

    /** The first listed mode the player may use, else just the first known listed one. */
    private String firstMode(Arena arena, Player player) {
        // Returns the first known mode the player may use, else the first known mode, else null; a
        // null player accepts the first known mode.
        String first = null;
        for (String id : arena.modes()) {
            if (plugin.modes().get(id) == null) continue;
            if (player == null || player.hasPermission("ecos.mode." + id)) return id;
            if (first == null) first = id;
        }
        return first;
    }

    /**
     * Lower-cased arena id, the key of games and closing.
     */
    private static String key(Arena arena) {
        return arena.id().toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ queues + tick

    private boolean dequeue(UUID uuid) {
        boolean removed = false;
        // The non-short-circuit or-assignment makes every queue run remove, so the uuid is taken
        // out everywhere.
        for (LinkedHashSet<UUID> q : queues.values()) removed |= q.remove(uuid);
        return removed;
    }

    /** Place queued players where rooms exist; offline, already placed or unknown-mode entries leave. */
    void processQueues() {
        if (shuttingDown) return;
        for (Map.Entry<String, LinkedHashSet<UUID>> entry : queues.entrySet()) {
            // Each queue is scanned over a copy of its entries, so removing entries while scanning
            // is safe.
            GameModeRules mode = plugin.modes().get(entry.getKey());
            Iterator<UUID> it = entry.getValue().iterator();
            List<UUID> snapshot = new ArrayList<>();
            while (it.hasNext()) snapshot.add(it.next());
            for (UUID uuid : snapshot) {
                Player player = Bukkit.getPlayer(uuid);
                // Offline players, unknown modes and players already in a game are dropped from
                // the queue.
                if (player == null || mode == null || members.containsKey(uuid)) {
                    entry.getValue().remove(uuid);
                    continue;
                }
                // Editing, combat cooldown, missing permission or no room leaves the entry in
                // place, keeping its FIFO position for the next scan.
                if (plugin.editor() != null && plugin.editor().isEditing(player)) continue;
                if (combatSecondsLeft(player) > 0) continue;
                if (!player.hasPermission("ecos.mode." + mode.id())) continue;
                if (!hasRoomFor(player, mode.id())) continue;
                // Removed before joining so joinMode, which will not re-queue, leaves no stale
                // entry.
                entry.getValue().remove(uuid);
                plugin.msg().send(player, "queue.found");
                joinMode(player, mode, true, false);
            }
        }
    }

    private boolean hasRoomFor(Player player, String modeId) {
        // Same selection rules as joinMode, answering only whether any room exists.
        for (Arena arena : plugin.arenas().playable(modeId)) {
            if (!usable(player, arena)) continue;
            GameImpl game = games.get(key(arena));
            if (game == null) {
                if (!closing.contains(key(arena)) && plugin.runtimes().ready(arena.id())) return true;
            } else if (game.joinable() && game.modeId().equals(modeId)) return true;
        }
        return false;
    }

    /** Every 20 ticks, prod the queues. */
    void tick() {
        // With one call per tick, queues are scanned on calls 20, 40, 60 and so on, and only when
        // any queue exists.
        if (++tickCount % 20 != 0) return;
        if (!queues.isEmpty()) processQueues();
    }

    // ------------------------------------------------------------------ lifecycle callbacks (from games)

    /**
     * A game finished. Deregister it now; restore the arena and then re-run the queues.
     */
    void finished(GameImpl game, boolean verify, boolean shutdown) {
        String key = key(game.arena());
        // Removed only if the map still holds this exact game, so a newer game on the same arena
        // is left alone.
        if (games.get(key) == game) games.remove(key);
        // Every binding to this game is dropped, spectators included.
        members.values().removeIf(g -> g == game);
        ArenaRuntime runtime = game.runtime();
        // A shutdown or a missing runtime skips the restore, so the arena is never marked
        // closing and queues are not re-run from here.
        if (shutdown || runtime == null) return;
        // While the key is in closing, joinArena, joinMode and hasRoomFor treat the arena as
        // unavailable.
        closing.add(key);
        try {
            // whenComplete runs on success and on failure, so closing is always cleared and the
            // queues re-run once the close finishes.
            runtime.close(verify).whenComplete((ok, error) -> {
                if (error != null) {
                    plugin.getLogger().log(Level.SEVERE, "Could not restore arena " + key
                            + " after the game", error);
                }
                closing.remove(key);
                processQueues();	// the room is back in the rotation
            });
        } catch (RuntimeException e) {
            // If close throws before returning a future, the arena is reopened at once but the
            // queues are not re-run here.
            closing.remove(key);
            plugin.getLogger().log(Level.SEVERE, "Could not restore arena " + key
                    + " after the game", e);
        }
    }

    /** A player left and the game went on: drop only their binding. */
    void detached(GameImpl game, UUID uuid) {
        // The two-argument remove drops the binding only if it still points at this game.
        members.remove(uuid, game);
    }

    GameImpl memberGame(UUID uuid) {
        return members.get(uuid);
    }

    // ------------------------------------------------------------------ disconnect

    /** Cleanup for a player leaving the server. */
    void quit(Player player) {
        UUID uuid = player.getUniqueId();
        // Cooldown and queue entries for the uuid are discarded on disconnect.
        lastHit.remove(uuid);
        dequeue(uuid);
        // A pending send-back will not see a respawn any more; drop its snapshot.
        if (sendBackAfterRespawn.remove(uuid) != null && snapshots != null) {
            snapshots.forget(uuid);
        }
        // Only a bound player reaches game.quit and the queue scan.
        GameImpl game = members.remove(uuid);
        if (game == null) return;
        Participant p = game.member(uuid);
        if (p != null) game.quit((ParticipantImpl) p);
        processQueues();	// the room came back
    }

    /** Record the time of the player's last hit, for the combat join cooldown. */
    void hit(Player player) {
        // The combat cooldown is measured from this wall-clock time.
        lastHit.put(player.getUniqueId(), System.currentTimeMillis());
    }

    private int combatSecondsLeft(Player player) {
        // Cooldown seconds come from config, 10 by default; zero or less turns it off.
        int window = plugin.getConfig().getInt("shared.join-combat-cooldown", 10);
        Long last = lastHit.get(player.getUniqueId());
        if (window <= 0 || last == null) return 0;
        long leftMillis = last + window * 1000L - System.currentTimeMillis();
        // Remaining milliseconds round up to whole seconds; with a 10 s window and a hit 3.2 s
        // ago, 6800 ms gives 7.
        return leftMillis <= 0 ? 0 : (int) Math.ceil(leftMillis / 1000.0);
    }

    /** Where players are returned when leaving a game. */
    Location returnLocation() {
        // "lobby" uses the configured lobby location, "spawn" the fallback, and anything else
        // returns null, meaning the player's previous location.
        String mode = plugin.getConfig().getString("join.return-location", "previous");
        if ("lobby".equalsIgnoreCase(mode)) {
            Location lobby = PaperGameEnv.parseLocation(plugin.getConfig().getString("lobby-location", ""));
            return lobby != null ? lobby : fallbackLocation();
        }
        if ("spawn".equalsIgnoreCase(mode)) return fallbackLocation();
        return null;	// previous
    }

    Location fallbackLocation() {
        Location lobby = PaperGameEnv.parseLocation(plugin.getConfig().getString("lobby-location", ""));
        // Without a parsable lobby location, the spawn of the server's first world is used.
        return lobby != null ? lobby : Bukkit.getWorlds().get(0).getSpawnLocation();
    }
}
