package com.jaldevik.ecos.stats;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's leaderboard subsystem: a small, bounded set of cached
 * leaderboard lists.
 *
 * <p>Each board is a request-driven cache: it is refreshed while somebody wants
 * it and dropped once nobody has asked for it within {@link #WANT_TTL_MILLIS}.
 * Each list holds only {@code (uuid, name, value)} per rank, never a whole
 * profile.
 *
 * <p>A board never has more than one refresh query in flight, and the cached
 * lists can be dropped wholesale with {@link #invalidate()}.
 */
public final class Leaderboards {

    /** A leaderboard holds at most ten places. */
    public static final int MAX_SIZE = 10;

    /** How long a "wanted" registration survives without being re-asserted before
     * it is pruned, together with its cached list: ten minutes. */
    static final long WANT_TTL_MILLIS = 10L * 60L * 1000L;

    /**
     * Parse a board name into a canonical key — {@code kills} is accepted as
     * an alias of {@code echo_kills}. Returns {@code null} for a name that is
     * neither a player counter nor the {@code heist} or {@code war} mode.
     */
    public static String boardKey(String board) {
        if (board == null) {
            return null;
        }
        String name = board.toLowerCase(Locale.ROOT);
        // "kills" and "echo_kills" name the same board, so both share one cache entry.
        if (name.equals("kills")) {
            name = "echo_kills";
        }
        if (StatsSql.PLAYER_BOARDS.containsKey(name)) {
            return name;
        }
        if (name.equals("heist") || name.equals("war")) {
            // Modes are prefixed "mode:" so they cannot collide with a player counter name.
            return "mode:" + name;
        }
        return null;
    }

    /**
     * The key a game-records board caches under — namespaced with {@code time:}
     * so it never shadows a competitive board of the same name.
     */
    public static String timeKey(String arena, String mode, String group) {
        // Only the mode is lowercased: timeKey("Lab", "HEIST", "duo") gives "time:Lab:heist:duo",
        // and a null group gives "time:Lab:heist".
        return "time:" + arena + ":" + mode.toLowerCase(Locale.ROOT)
                + (group == null ? "" : ":" + group);
    }

    /** Whether a board key is a game-records board rather than a competitive one. */
    public static boolean isTime(String key) {
        return key != null && key.startsWith("time:");
    }

    /**
     * A wanted board: the largest size asked for and when it was last asked.
     */
    private record Want(int size, long at) {
    }

    private final StatsDb db;
    private final Map<String, List<BoardEntry>> lists = new ConcurrentHashMap<>();
    private final Map<String, Want> wanted = new ConcurrentHashMap<>();
    // Boards with a refresh query in flight.
    private final Map<String, Boolean> querying = new ConcurrentHashMap<>();

    Leaderboards(StatsDb db) {
        this.db = db;
    }

    /** Start (or renew) refreshing a board. */
    public void want(String key, int size) {
        want(key, size, System.currentTimeMillis());
    }

    /** {@link #want(String, int)} at an explicit time. Keeps the larger of the
     * current size and the requested one (clamped to 1..{@link #MAX_SIZE}) and
     * stamps the renewal time. */
    void want(String key, int size, long now) {
        if (key == null) {
            return;
        }
        // Clamped: 0 becomes 1, 25 becomes 10.
        int bounded = Math.max(1, Math.min(MAX_SIZE, size));
        // A smaller request never shrinks a board's size, but every request renews its timestamp.
        wanted.merge(key, new Want(bounded, now),
                (had, added) -> new Want(Math.max(had.size(), added.size()), added.at()));
    }

    /** Stop refreshing a board and drop its cached list. */
    public void forget(String key) {
        if (key == null) {
            return;
        }
        wanted.remove(key);
        lists.remove(key);
    }

    /**
     * Drop every registration untouched for {@link #WANT_TTL_MILLIS}, and its
     * cached list with it. {@link #refresh()} prunes before it refreshes.
     */
    void prune(long now) {
        wanted.entrySet().removeIf(entry -> {
            // A board last wanted at t survives until t + 600000 ms, and is pruned at any later
            // call.
            if (now - entry.getValue().at() < WANT_TTL_MILLIS) {
                return false;
            }
            // The list goes with its registration, so an expired board is not served stale.
            lists.remove(entry.getKey());
            return true;
        });
    }

    /** The cached list for a board, or {@code null} if it has not loaded yet. */
    public List<BoardEntry> get(String key) {
        return key == null ? null : lists.get(key);
    }

    /** The boards currently wanted, each with the size to pull. */
    public Map<String, Integer> wanted() {
        Map<String, Integer> sizes = new HashMap<>();
        for (var entry : wanted.entrySet()) {
            sizes.put(entry.getKey(), entry.getValue().size());
        }
        // An immutable snapshot; later want() calls do not change it.
        return Map.copyOf(sizes);
    }

    /**
     * Refresh every wanted board (each at its highest requested size). A board
     * whose refresh is still in flight is skipped (see {@link #refresh(String, int)}).
     * Returns a future that completes when all refreshes have.
     */
    public CompletableFuture<Void> refresh() {
        // Pruning first keeps expired boards from being queried one last time.
        prune(System.currentTimeMillis());
        List<CompletableFuture<?>> futures = new ArrayList<>();
        for (var entry : wanted.entrySet()) {
            futures.add(refresh(entry.getKey(), entry.getValue().size()));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }

    /**
     * Refresh one board and cache the result under its key. A no-op (completed
     * with the current cached list) when the store is unavailable, or when a previous
     * refresh of this same board is still in flight. On success the cached entry is
     * replaced with the fresh list; a failed read leaves the previous list in place.
     */
    public CompletableFuture<List<BoardEntry>> refresh(String key, int size) {
        // putIfAbsent claims the board; a concurrent caller sees the claim and gets the cached
        // list, which may be null.
        if (!db.available() || querying.putIfAbsent(key, Boolean.TRUE) != null) {
            return CompletableFuture.completedFuture(lists.get(key));
        }
        return db.submit("read the board " + key, connection -> read(connection, key, size))
                .handle((list, error) -> {
                    // Released in handle so a failed read frees the board for the next refresh
                    // too.
                    querying.remove(key);
                    if (error == null && list != null) {
                        // Cached as an immutable copy, so readers of get() cannot change it.
                        lists.put(key, List.copyOf(list));
                    }
                    return lists.get(key);
                });
    }

    /** Drop every cached list so the next refresh reads the tables afresh. The
     * wanted registrations are kept. */
    public void invalidate() {
        // Registrations survive, so the next refresh() reloads every wanted board.
        lists.clear();
    }

    /** Read one board. A {@code time:} board carries an {@code arena:mode[:group]}
     * payload (see {@link #timeKey}); a {@code mode:} board a game mode; any other
     * key is a player counter from {@link StatsSql#PLAYER_BOARDS}. */
    static List<BoardEntry> read(Connection connection, String key, int size) throws SQLException {
        if (key.startsWith("mode:")) {
            return StatsSql.modeBoard(connection, key.substring("mode:".length()), size);
        }
        if (key.startsWith("time:")) {
            // The -1 limit keeps trailing empty parts. The split assumes the arena and mode hold
            // no ':'.
            String[] parts = key.split(":", -1);
            if (parts.length < 3) {
                // A malformed time key reads as an empty board rather than an error.
                return List.of();
            }
            String group = parts.length > 3 ? parts[3] : null;
            List<BoardEntry> rungs = new ArrayList<>();
            for (RecordEntry record : StatsSql.top(connection, parts[1], parts[2], group, size)) {
                // The value is the best time in milliseconds, fastest first.
                rungs.add(new BoardEntry(record.uuid(), record.name(), record.bestMillis()));
            }
            return rungs;
        }
        // Any other key is passed through as a PLAYER_BOARDS counter name.
        return StatsSql.playerBoard(connection, key, size);
    }
}
