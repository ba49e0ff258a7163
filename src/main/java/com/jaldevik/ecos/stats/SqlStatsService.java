package com.jaldevik.ecos.stats;

import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ParticipantResult;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The SQLite-backed {@link StatsService}: database access via {@link StatsDb}, an in-memory
 * profile cache, records and personal player settings.
 */
public final class SqlStatsService implements StatsService {

    /** Offline profiles are served from the cache for this long (5 min). */
    private static final long OFFLINE_TTL_MILLIS = 300_000L;
    /** Preloaded players are not evicted within this time after the preload. */
    static final long PRELOAD_GRACE_MILLIS = 60_000L;
    /** How long {@link #shutdown()} waits for the database queue. */
    static final long CLOSE_WAIT_MILLIS = 3_000L;

    /**
     * An offline-cache entry: the loaded profile and the epoch millis it was stored, checked
     * against OFFLINE_TTL_MILLIS.
     */
    private record Timed(PlayerProfile profile, long at) {}

    /** What the service needs from the plugin: logging, config, the main thread and events. */
    public interface Host {

        Logger logger();

        StatsConfig config();

        void runOnMain(Runnable task);

        boolean isOnline(UUID uuid);

        void recordsBroken(GameResult result, List<NewRecord> records);

        /** Called once the service has started. */
        default void started(SqlStatsService stats) {}

        /** Called when the service shuts down, before the database is closed. */
        default void stopped(SqlStatsService stats) {}
    }

    private final Host host;
    private final StatsDb db;
    private final SqlSettingsStore settings;
    private final Leaderboards boards;

    /**
     * Profiles of online or preloaded players; written on main and, by preload, on the DB thread,
     * hence a concurrent map.
     */
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Short-lived copies for players who are not cached above; entries expire after
     * OFFLINE_TTL_MILLIS.
     */
    private final Map<UUID, Timed> offline = new ConcurrentHashMap<>();
    /**
     * Marks a profileOrLoad load in flight, so a player is loaded at most once at a time.
     */
    private final Map<UUID, Boolean> loading = new ConcurrentHashMap<>();
    /** uuid → when it was preloaded (epoch millis). */
    private final Map<UUID, Long> preloaded = new ConcurrentHashMap<>();

    /**
     * The most recently saved results, compared by identity, so the same result reported
     * twice is applied only once.
     */
    private static final int RECENT_CAP = 32;
    /**
     * ArrayDeque is not thread-safe; every access synchronizes on the deque itself.
     */
    private final Deque<GameResult> recent = new ArrayDeque<>();
    /**
     * Replaced as a whole by start() and reload(); saveResult copies it before handing work to the
     * DB thread.
     */
    private volatile StatsConfig config = StatsConfig.DEFAULT;

    /**
     * Nothing is opened here; start() opens the database.
     */
    public SqlStatsService(Host host, File file) {
        this.host = host;
        this.db = new StatsDb(file, host.logger());
        this.settings = new SqlSettingsStore(db);
        this.boards = new Leaderboards(db);
    }

    public StatsDb db() { return db; }

    public SqlSettingsStore settingsStore() { return settings; }

    public Leaderboards boards() { return boards; }

    public StatsConfig config() { return config; }

    @Override
    public void start() {
        // Read before opening, so results saved right after start use the host's settings rather
        // than DEFAULT.
        config = host.config();
        // Opens + migrates on the DB thread; returns at once, failure is logged there.
        db.open();
        host.started(this);
    }

    @Override
    public void reload() {
        config = host.config();
    }

    @Override
    public void shutdown() {
        // Let the host stop its work first; the database is closed even if that fails.
        try {
            host.stopped(this);
        } finally {
            db.close(CLOSE_WAIT_MILLIS);
        }
    }

    @Override
    public int schemaVersion() {
        return db.schemaVersion();
    }

    @Override
    public String storageType() {
        return "sqlite";
    }

    @Override
    public CompletableFuture<PlayerStats> load(UUID uuid) {
        // A null uuid yields empty stats whose uuid is null.
        if (uuid == null || !db.available()) {
            return CompletableFuture.completedFuture(PlayerStats.empty(uuid, ""));
        }
        // exceptionally sits inside onMain, so callers get empty stats on failure, and still on
        // the main thread.
        return onMain(db.submit("load the stats of " + uuid, conn -> StatsSql.loadStats(conn, uuid))
                .exceptionally(e -> PlayerStats.empty(uuid, "")));
    }

    /**
     * Saves a finished game on the DB thread, refreshes the profiles of its players and
     * reports broken records on the main thread. Test games and games without players
     * are ignored.
     */
    @Override
    public void saveResult(GameResult result) {
        if (result == null || result.test() || result.players() == null || result.players().isEmpty()) return;
        // Skip a result that was already saved (identity, last RECENT_CAP results).
        synchronized (recent) {
            // Identity, not equals: two distinct but equal result objects are both saved. This
            // runs before the filters below, so a skipped result also enters the window.
            for (GameResult seen : recent) if (seen == result) return;
            recent.addLast(result);
            while (recent.size() > RECENT_CAP) recent.removeFirst();
        }
        // The config in effect now, captured into the task.
        StatsConfig config = this.config;
        // With forced games not counted, a war result with 1 player is dropped, while 2 players
        // are saved. A null mode id becomes "" and never matches "war".
        if (!config.countForcedGames() && "war".equals(lower(result.modeId()))
                && result.players().size() < 2) {
            return;
        }
        // Not queued for later: the game is lost, with only this warning.
        if (!db.available()) {
            host.logger().warning("Stats: the game on " + result.arenaId()
                    + " was not saved (database unavailable).");
            return;
        }
        // Taken at submit time, not when the worker reaches the task.
        long now = System.currentTimeMillis();
        db.submit("save the game on " + result.arenaId(), conn -> {
            // The write and the reloads share one task and connection, so the loaded profiles
            // already include this game.
            List<NewRecord> broken = StatsSql.applyResult(conn, result, config, now);
            // Reload the players' profiles after the write; on main they are cached only
            // for players who are still online.
            List<PlayerProfile> loaded = new ArrayList<>();
            for (ParticipantResult participant : result.players()) {
                if (participant == null || participant.uuid() == null) continue;
                loaded.add(StatsSql.loadProfile(conn, participant.uuid(), participant.name()));
            }
            // Caches and host events are touched only on main.
            host.runOnMain(() -> {
                for (PlayerProfile profile : loaded) {
                    UUID id = profile.stats().uuid();
                    if (host.isOnline(id)) profiles.put(id, profile);
                    // Drop any stale offline copy.
                    offline.remove(id);
                }
                // An empty list raises no event.
                if (!broken.isEmpty()) host.recordsBroken(result, broken);
            });
            return null;
        });
    }

    @Override
    public CompletableFuture<List<RecordEntry>> top(String arenaId, String modeId, int limit) {
        // A null group is passed on; the list completes on main, unlike topTimes.
        return onMain(topTimes(arenaId, modeId, null, limit));
    }

    /** The top records of an arena and mode; completes on the DB thread. */
    public CompletableFuture<List<RecordEntry>> topTimes(String arena, String mode,
                                                         String group, int limit) {
        if (arena == null || mode == null || !db.available()) {
            return CompletableFuture.completedFuture(java.util.List.<RecordEntry>of());
        }
        return db.submit("read the records of " + arena,
                        conn -> StatsSql.top(conn, arena, mode, group, limit))
                .exceptionally(e -> java.util.List.<RecordEntry>of());
    }

    @Override
    public CompletableFuture<java.util.Optional<RecordEntry>> best(String arenaId, String modeId, UUID uuid) {
        if (arenaId == null || modeId == null || uuid == null || !db.available()) {
            return CompletableFuture.completedFuture(java.util.Optional.empty());
        }
        return onMain(db.submit("read a record",
                        conn -> StatsSql.best(conn, arenaId, modeId, uuid))
                .exceptionally(e -> java.util.Optional.empty()));
    }

    @Override
    public CompletableFuture<Void> reset(UUID uuid, String modeId) {
        // The count of removed rows is dropped; only completion is reported.
        return onMain(resetStats(uuid, modeId)).thenApply(n -> null);
    }

    // ------------------------------------------------------------ admin plumbing

    /** Resets stats, then refreshes the cache + boards on main. Returns the count from
     *  {@link StatsSql#resetStats}. */
    public CompletableFuture<Integer> resetStats(UUID uuid, String mode) {
        // No null or availability check here: a closed or unavailable database fails the future
        // instead.
        return db.submit("reset the stats of " + uuid, conn -> {
            int removed = StatsSql.resetStats(conn, uuid, mode);
            PlayerProfile fresh = StatsSql.loadProfile(conn, uuid, null);
            host.runOnMain(() -> {
                // Only replaces an existing entry, so a reset never starts caching an offline
                // player.
                if (profiles.containsKey(uuid)) profiles.put(uuid, fresh);
                offline.remove(uuid);
                boards.invalidate();
            });
            return removed;
        });
    }

    /** Resets records, then refreshes the boards and reloads the cached profiles on main. */
    public CompletableFuture<Integer> resetRecords(String arena, UUID uuid) {
        return db.submit("reset the records of " + arena, conn -> {
            int removed = StatsSql.resetRecords(conn, arena, uuid);
            host.runOnMain(() -> {
                boards.invalidate();
                // Cached profiles hold the records too — reload them all.
                for (UUID id : java.util.List.copyOf(profiles.keySet()))
                    reloadProfile(id, null);
            });
            return removed;
        });
    }

    /** Reads a leaderboard; empty when the database is unavailable or the read fails. */
    public CompletableFuture<java.util.List<BoardEntry>> board(String boardKey, int limit) {
        if (boardKey == null || !db.available()) {
            return CompletableFuture.completedFuture(java.util.List.<BoardEntry>of());
        }
        return db.submit("read the board " + boardKey,
                        conn -> Leaderboards.read(conn, boardKey, limit))
                .exceptionally(e -> java.util.List.<BoardEntry>of());
    }

    /** Looks up a known player by name. */
    public CompletableFuture<java.util.Optional<BoardEntry>> findByName(String name) {
        if (name == null || name.isBlank() || !db.available()) {
            return CompletableFuture.completedFuture(java.util.Optional.empty());
        }
        return db.submit("find " + name, conn -> StatsSql.findByName(conn, name))
                .exceptionally(e -> java.util.Optional.empty());
    }

    /** Loads a full profile; an empty profile when the database is unavailable or the load fails. */
    public CompletableFuture<PlayerProfile> loadProfile(UUID uuid, String name) {
        if (uuid == null || !db.available()) {
            return CompletableFuture.completedFuture(PlayerProfile.empty(uuid, name == null ? "" : name));
        }
        return db.submit("load the profile of " + uuid,
                conn -> StatsSql.loadProfile(conn, uuid, name))
                .exceptionally(e -> PlayerProfile.empty(uuid, name == null ? "" : name));
    }

    /** Row counts for diagnostics. */
    public CompletableFuture<Map<String, Integer>> counts() {
        if (!db.available()) return CompletableFuture.completedFuture(Map.of());
        return db.submit("count rows", StatsSql::counts).exceptionally(e -> Map.of());
    }

    /** Loads the profile and settings of a player ahead of time. The profile is cached
     *  only if the player has not been unloaded meanwhile; a failed load is ignored. */
    public CompletableFuture<Void> preload(UUID uuid, String name) {
        if (uuid == null || !db.available()) return CompletableFuture.completedFuture(null);
        // Set before the load is queued. If unload() runs first, the marker is gone and the loaded
        // profile is not cached.
        preloaded.put(uuid, System.currentTimeMillis());
        var profileFuture = db.submit("load the profile of " + name,
                        conn -> StatsSql.loadProfile(conn, uuid, name))
                .handle((profile, error) -> {
                    // This runs on the DB thread. A failed load leaves profile null and the error
                    // is swallowed here.
                    if (profile != null && preloaded.containsKey(uuid)) profiles.put(uuid, profile);
                    return null;
                });
        // The profile half never fails, so allOf fails only when the settings load does.
        return CompletableFuture.allOf(profileFuture, settings.load(uuid));
    }

    /** Drops the preload marker, the cached profile and the cached settings. */
    public void unload(UUID uuid) {
        preloaded.remove(uuid);
        profiles.remove(uuid);
        settings.unload(uuid);
        // Also clears the in-flight marker, so a later profileOrLoad may queue a second load while
        // one still runs.
        loading.remove(uuid);
    }

    /** The cached profile, or null. */
    public PlayerProfile cached(UUID uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }

    /**
     * The cached profile, else a recent offline copy. When there is no fresh copy, an
     * async load into the offline cache is started and the stale copy (or null) returned.
     */
    public PlayerProfile profileOrLoad(UUID uuid, String name) {
        if (uuid == null) return null;
        PlayerProfile cached = profiles.get(uuid);
        if (cached != null) return cached;
        Timed off = offline.get(uuid);
        long now = System.currentTimeMillis();
        // A copy stored at t=0 is served while now − t < 300000, so up to t=299999.
        if (off != null && now - off.at() < OFFLINE_TTL_MILLIS) return off.profile();
        // At most one load per player at a time.
        if (db.available() && loading.putIfAbsent(uuid, Boolean.TRUE) == null) {
            db.submit("load the profile of " + uuid, conn -> StatsSql.loadProfile(conn, uuid, name))
                    .whenComplete((loaded, error) -> {
                        // Cleared on failure too. A failed load keeps the old offline copy.
                        loading.remove(uuid);
                        if (loaded != null) offline.put(uuid, new Timed(loaded, System.currentTimeMillis()));
                    });
        }
        // Past the TTL the stale copy (or null) is returned while the refresh runs.
        return off == null ? null : off.profile();
    }

    /** Reloads a profile and caches it on main if the player is online. Does nothing
     *  for a null uuid. */
    public void reloadProfile(UUID uuid, String name) {
        if (uuid == null || !db.available()) return;
        db.submit("reload the profile of " + uuid, conn -> StatsSql.loadProfile(conn, uuid, name))
                .whenComplete((fresh, error) -> {
                    // Null on failure; StatsDb has already logged the error.
                    if (fresh == null) return;
                    host.runOnMain(() -> {
                        if (host.isOnline(uuid)) profiles.put(uuid, fresh);
                    });
                });
    }

    /** Drops expired offline profiles and unloads offline players whose preload grace
     *  period has passed. */
    public void evictOffline() {
        evictOffline(System.currentTimeMillis());
    }

    void evictOffline(long now) {
        // An entry exactly 300000 ms old is removed, matching the point where profileOrLoad stops
        // serving it.
        offline.entrySet().removeIf(e -> now - e.getValue().at() >= OFFLINE_TTL_MILLIS);
        // Union of all three caches, so a player held only in settings or the preload map is still
        // unloaded.
        java.util.Set<UUID> candidates = new java.util.HashSet<>(profiles.keySet());
        candidates.addAll(settings.cachedIds());
        candidates.addAll(preloaded.keySet());
        for (UUID id : candidates) {
            if (host.isOnline(id)) continue;
            Long at = preloaded.get(id);
            // Preloaded at t=0: kept at t=59999, unloaded at t=60000.
            if (at != null && now - at < PRELOAD_GRACE_MILLIS) continue; // still within the grace period
            unload(id);
        }
    }

    /** Monitoring / admin diagnostics. */
    public int cachedProfiles() { return profiles.size(); }

    public int cachedOffline() { return offline.size(); }

    /** Completes the returned future on the main thread with the outcome of {@code future}. */
    public <T> CompletableFuture<T> onMain(CompletableFuture<T> future) {
        CompletableFuture<T> out = new CompletableFuture<>();
        // The source may complete on the DB thread; the hop makes out complete only on main,
        // including failures.
        future.whenComplete((value, error) -> host.runOnMain(() -> {
            if (error != null) out.completeExceptionally(error);
            else out.complete(value);
        }));
        return out;
    }

    private static String lower(String s) {
        // Locale.ROOT keeps "WAR" → "war" independent of the server's default locale.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
