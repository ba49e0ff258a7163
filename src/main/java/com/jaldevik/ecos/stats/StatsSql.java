/*
 * Reads and writes the game's stats tables over a caller-supplied JDBC connection: per-player
 * totals, per-mode totals with win streaks, per-arena best times split by player-count group, and
 * per-player key/value settings. applyResult is the write path for a finished game. It upserts
 * totals for each participant and, for winners in modes with records enabled, replaces slower
 * personal bests, all inside one transaction, and returns the records it set. The other methods
 * serve profile and leaderboard reads, resets, settings and row counts. applyResult and resetStats
 * turn off auto-commit and restore the caller's setting afterwards. Mode ids are stored
 * lower-cased and names are cut to 32 characters, so writes and lookups go through the same
 * helpers.
 */
package com.jaldevik.ecos.stats;

import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ParticipantResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** SQL for persistent stats, records, and profile settings. */
public final class StatsSql {

    /**
     * Maps the board names callers pass to ecos_players columns. playerBoard splices the value
     * straight into its SQL text, so only these six columns can ever reach the query; for example
     * "echoes" ranks by echoes_created.
     */
    public static final Map<String, String> PLAYER_BOARDS = Map.copyOf(new LinkedHashMap<>(Map.of(
            "wins", "wins",
            "points", "points",
            "games", "games",
            "echo_kills", "echo_kills",
            "echoes", "echoes_created",
            "paradoxes", "paradoxes")));

    private static final int MAX_INT = Integer.MAX_VALUE;

    private StatsSql() {}

    /**
     * Returns an empty list when the result is null, a test game or has no players, so nothing is
     * written for those cases.
     */
    public static List<NewRecord> applyResult(
            Connection connection, GameResult result, StatsConfig config, long nowMillis) throws SQLException {
        List<NewRecord> records = new ArrayList<>();
        if (result == null || result.test() || result.players() == null || result.players().isEmpty()) {
            return records;
        }

        String mode = lower(result.modeId());
        String arenaId = result.arenaId() == null ? "" : result.arenaId();
        // The group comes from the total participant count, including null entries skipped below:
        // one player is "solo", two "duo", three or more "group".
        String group = Times.group(result.players().size());
        // Whole seconds are truncated and floored at zero; 61999 ms adds 61 seconds.
        long seconds = Math.max(0L, result.millis() / 1000L);
        boolean previousAutoCommit = connection.getAutoCommit();
        // Every upsert below belongs to one transaction, so a failure partway through rolls back
        // all participants rather than leaving some counted.
        connection.setAutoCommit(false);
        try {
            // Records need the feature on, the lower-cased mode listed in config, and a non-empty
            // arena id.
            boolean recordThis = config.recordsEnabled() && config.recordModes().contains(mode) && !arenaId.isEmpty();
            // Read once before any record is written, so every winner in this game is compared
            // with the server best as it stood before the game. With a prior best of 61000 ms,
            // winners at 60500 and 60800 are both flagged as server records. -1 means no record
            // yet.
            long serverBeforeBatch = recordThis ? serverBest(connection, arenaId, mode, group) : -1L;
            for (ParticipantResult player : result.players()) {
                if (player == null || player.uuid() == null) {
                    continue;
                }
                upsertPlayer(connection, player, result, seconds, nowMillis);
                upsertMode(connection, player, mode, seconds);
                // Only winners with a positive time can set a record; losers and zero times still
                // get their totals updated above.
                if (!recordThis || !player.won() || player.millis() <= 0L) {
                    continue;
                }
                long personalBefore = personalBest(connection, arenaId, mode, group, player.uuid());
                // A record is written only when it is strictly faster than the player's own
                // previous best in this arena, mode and group; an equal time is skipped.
                if (personalBefore >= 0L && player.millis() >= personalBefore) {
                    continue;
                }
                upsertRecord(connection, arenaId, mode, group, player, result.roundsPlayed(), nowMillis);
                // The last argument is true when no server record existed before the game or when
                // this time beats it.
                records.add(new NewRecord(player.uuid(), safeName(player.name()), arenaId, mode, group,
                        player.millis(), personalBefore, serverBeforeBatch < 0L || player.millis() < serverBeforeBatch));
            }
            connection.commit();
            return records;
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            // Runs after both commit and rollback, so the connection goes back to the caller in
            // its original auto-commit mode.
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * Adds one game's figures to the player's running totals, creating the row with games = 1 on
     * first sight. Every bound count is floored at zero, and the stored name and updated_at always
     * take the latest game's values. echoes_lost starts at 0 and is not changed by the update
     * clause. Points are clamped in SQL to the range 0 to 2147483647 so the int column cannot
     * overflow. max_echoes keeps the highest value seen.
     */
    private static void upsertPlayer(Connection connection, ParticipantResult player, GameResult result,
            long seconds, long now) throws SQLException {
        String name = safeName(player.name());
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO ecos_players(uuid, name, name_lower, points, games, wins, rounds, echoes_created,
                    echoes_lost, echo_kills, paradoxes, play_seconds, max_echoes, created_at, updated_at)
                VALUES(?, ?, ?, ?, 1, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET
                    name = excluded.name,
                    name_lower = excluded.name_lower,
                    points = MIN(2147483647, MAX(0, points + excluded.points)),
                    games = games + 1,
                    wins = wins + excluded.wins,
                    rounds = rounds + excluded.rounds,
                    echoes_created = echoes_created + excluded.echoes_created,
                    echo_kills = echo_kills + excluded.echo_kills,
                    paradoxes = paradoxes + excluded.paradoxes,
                    play_seconds = play_seconds + excluded.play_seconds,
                    max_echoes = MAX(max_echoes, excluded.max_echoes),
                    updated_at = excluded.updated_at""")) {
            statement.setString(1, player.uuid().toString());
            statement.setString(2, name);
            statement.setString(3, name.toLowerCase(Locale.ROOT));
            statement.setInt(4, Math.max(0, player.points()));
            statement.setInt(5, player.won() ? 1 : 0);
            statement.setInt(6, Math.max(0, result.roundsPlayed()));
            statement.setInt(7, Math.max(0, player.echoesUsed()));
            statement.setInt(8, Math.max(0, player.echoKills()));
            statement.setInt(9, Math.max(0, player.paradoxes()));
            statement.setLong(10, seconds);
            statement.setInt(11, Math.max(0, result.maxEchoes()));
            statement.setLong(12, now);
            statement.setLong(13, now);
            statement.executeUpdate();
        }
    }

    /**
     * Keeps per-mode totals and win streaks. On insert the streak and best streak equal the win
     * flag (1 or 0). On update the SET expressions read the old streak: with streak 3, a win
     * stores 4 and raises best_streak to at least 4, while a loss resets streak to 0 and leaves
     * best_streak as it was.
     */
    private static void upsertMode(Connection connection, ParticipantResult player, String mode, long seconds)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO ecos_mode_stats(uuid, mode, games, wins, streak, best_streak, stars, echo_kills, play_seconds)
                VALUES(?, ?, 1, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(uuid, mode) DO UPDATE SET
                    games = games + 1,
                    wins = wins + excluded.wins,
                    streak = CASE WHEN excluded.wins > 0 THEN streak + 1 ELSE 0 END,
                    best_streak = MAX(best_streak, CASE WHEN excluded.wins > 0 THEN streak + 1 ELSE 0 END),
                    stars = stars + excluded.stars,
                    echo_kills = echo_kills + excluded.echo_kills,
                    play_seconds = play_seconds + excluded.play_seconds""")) {
            // Parameters 3, 4 and 5 all take the win flag, because a first row's wins, streak and
            // best streak are the same 0 or 1.
            int won = player.won() ? 1 : 0;
            statement.setString(1, player.uuid().toString());
            statement.setString(2, mode);
            statement.setInt(3, won);
            statement.setInt(4, won);
            statement.setInt(5, won);
            statement.setInt(6, Math.max(0, player.stars()));
            statement.setInt(7, Math.max(0, player.echoKills()));
            statement.setLong(8, seconds);
            statement.executeUpdate();
        }
    }

    /**
     * Overwrites the player's record row for this arena, mode and group unconditionally;
     * applyResult calls it only after checking that the new time is faster.
     */
    private static void upsertRecord(Connection connection, String arena, String mode, String group,
            ParticipantResult player, int rounds, long achievedAt) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO ecos_records(arena, mode, grp, uuid, name, best_millis, rounds, echoes_used, stars, achieved_at)
                VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(arena, mode, grp, uuid) DO UPDATE SET
                    name = excluded.name,
                    best_millis = excluded.best_millis,
                    rounds = excluded.rounds,
                    echoes_used = excluded.echoes_used,
                    stars = excluded.stars,
                    achieved_at = excluded.achieved_at""")) {
            statement.setString(1, arena);
            statement.setString(2, mode);
            statement.setString(3, group);
            statement.setString(4, player.uuid().toString());
            statement.setString(5, safeName(player.name()));
            statement.setLong(6, player.millis());
            statement.setInt(7, Math.max(0, rounds));
            statement.setInt(8, Math.max(0, player.echoesUsed()));
            statement.setInt(9, Math.max(0, player.stars()));
            statement.setLong(10, achievedAt);
            statement.executeUpdate();
        }
    }

    /**
     * Returns the fastest stored time for the arena, mode and group, or -1. With no matching rows,
     * MIN still yields one row holding NULL, which the wasNull check turns into -1.
     */
    static long serverBest(Connection connection, String arena, String mode, String group) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT MIN(best_millis) FROM ecos_records WHERE arena = ? AND mode = ? AND grp = ?")) {
            statement.setString(1, arena);
            statement.setString(2, mode);
            statement.setString(3, group);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    return -1L;
                }
                long value = rows.getLong(1);
                return rows.wasNull() ? -1L : value;
            }
        }
    }

    /**
     * The conflict key (arena, mode, grp, uuid) allows at most one row here; -1 means the player
     * has no record yet.
     */
    static long personalBest(Connection connection, String arena, String mode, String group, UUID uuid)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT best_millis FROM ecos_records
                WHERE arena = ? AND mode = ? AND grp = ? AND uuid = ?""")) {
            statement.setString(1, arena);
            statement.setString(2, mode);
            statement.setString(3, group);
            statement.setString(4, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getLong(1) : -1L;
            }
        }
    }

    /**
     * An unknown player yields empty stats with an empty name, not an exception.
     */
    public static PlayerStats loadStats(Connection connection, UUID uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT name, points, games, wins, rounds, echoes_created, echoes_lost,
                       echo_kills, paradoxes, play_seconds
                FROM ecos_players WHERE uuid = ?""")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    return PlayerStats.empty(uuid, "");
                }
                return new PlayerStats(uuid, rows.getString(1), rows.getInt(2), rows.getInt(3),
                        rows.getInt(4), rows.getInt(5), rows.getInt(6), rows.getInt(7),
                        rows.getInt(8), rows.getInt(9), rows.getLong(10));
            }
        }
    }

    /**
     * Builds the full profile with four queries: totals, max_echoes, every per-mode row, and
     * per-arena bests.
     */
    public static PlayerProfile loadProfile(Connection connection, UUID uuid, String fallbackName)
            throws SQLException {
        PlayerStats base = loadStats(connection, uuid);
        // The fallback replaces the name both for an unknown player and for a stored empty name;
        // all counters are copied over unchanged.
        if (base.name().isEmpty() && fallbackName != null) {
            base = new PlayerStats(uuid, fallbackName, base.points(), base.games(), base.wins(),
                    base.rounds(), base.echoesCreated(), base.echoesLost(), base.echoKills(),
                    base.paradoxes(), base.playSeconds());
        }
        // Stays 0 when the player has no ecos_players row.
        int maxEchoes = 0;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT max_echoes FROM ecos_players WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) {
                    maxEchoes = rows.getInt(1);
                }
            }
        }

        Map<String, ModeStats> modes = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT mode, games, wins, streak, best_streak, stars, echo_kills, play_seconds
                FROM ecos_mode_stats WHERE uuid = ?""")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    modes.put(rows.getString(1), new ModeStats(rows.getString(1), rows.getInt(2),
                            rows.getInt(3), rows.getInt(4), rows.getInt(5), rows.getInt(6),
                            rows.getInt(7), rows.getLong(8)));
                }
            }
        }

        // Keys are "arena:mode", holding the fastest time across all groups. For example, arena
        // "lab" and mode "sprint" give "lab:sprint".
        Map<String, Long> personalBests = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT arena, mode, MIN(best_millis) FROM ecos_records
                WHERE uuid = ? GROUP BY arena, mode""")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    personalBests.put(rows.getString(1) + ":" + rows.getString(2), rows.getLong(3));
                }
            }
        }

        return new PlayerProfile(base, maxEchoes, modes, personalBests);
    }

    /**
     * Matches case-insensitively through name_lower. When several uuids share a name, the most
     * recently updated row wins. The returned entry carries a score of 0.
     */
    public static Optional<BoardEntry> findByName(Connection connection, String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT uuid, name FROM ecos_players WHERE name_lower = ?
                ORDER BY updated_at DESC LIMIT 1""")) {
            statement.setString(1, name.toLowerCase(Locale.ROOT));
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    return Optional.empty();
                }
                return Optional.of(new BoardEntry(UUID.fromString(rows.getString(1)), rows.getString(2), 0L));
            }
        }
    }

    /**
     * Lists the fastest players for an arena and mode; a null group covers all groups, and a limit
     * of zero or less returns an empty list without querying.
     */
    public static List<RecordEntry> top(Connection connection, String arena, String mode, String group,
            int limit) throws SQLException {
        List<RecordEntry> result = new ArrayList<>();
        if (limit <= 0) {
            return result;
        }
        String sql = """
                SELECT arena, mode, grp, uuid, name, best_millis, rounds, echoes_used, stars, achieved_at
                FROM ecos_records WHERE arena = ? AND mode = ?""" + (group == null ? "" : " AND grp = ?")
                + " ORDER BY best_millis ASC, achieved_at ASC";
        Set<UUID> seen = new LinkedHashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, arena);
            // Modes are stored lower-cased, so the argument is lowered to match; the arena id is
            // compared exactly.
            statement.setString(2, lower(mode));
            if (group != null) {
                statement.setString(3, group);
            }
            try (ResultSet rows = statement.executeQuery()) {
                // Rows arrive fastest first, with ties going to the earlier time. Keeping only the
                // first row per uuid leaves each player's best across groups, and the loop stops
                // once limit entries are collected.
                while (rows.next() && result.size() < limit) {
                    RecordEntry entry = record(rows);
                    if (seen.add(entry.uuid())) {
                        result.add(entry);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Searches every group and returns the player's single fastest row, with the earlier
     * achieved_at winning ties.
     */
    public static Optional<RecordEntry> best(Connection connection, String arena, String mode, UUID uuid)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT arena, mode, grp, uuid, name, best_millis, rounds, echoes_used, stars, achieved_at
                FROM ecos_records WHERE arena = ? AND mode = ? AND uuid = ?
                ORDER BY best_millis ASC, achieved_at ASC LIMIT 1""")) {
            statement.setString(1, arena);
            statement.setString(2, lower(mode));
            statement.setString(3, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(record(rows)) : Optional.empty();
            }
        }
    }

    /**
     * Reads columns by position, so the SELECT lists in top and best must keep this exact column
     * order.
     */
    private static RecordEntry record(ResultSet rows) throws SQLException {
        return new RecordEntry(rows.getString(1), rows.getString(2), rows.getString(3),
                UUID.fromString(rows.getString(4)), rows.getString(5), rows.getLong(6),
                rows.getInt(7), rows.getInt(8), rows.getInt(9), rows.getLong(10));
    }

    /**
     * An unknown board name throws IllegalArgumentException. Only positive values are listed,
     * highest first; ties go to the row with the older updated_at.
     */
    public static List<BoardEntry> playerBoard(Connection connection, String board, int limit) throws SQLException {
        String column = PLAYER_BOARDS.get(board);
        if (column == null) {
            throw new IllegalArgumentException("Unknown board: " + board);
        }
        List<BoardEntry> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT uuid, name, """ + column + " FROM ecos_players WHERE " + column
                + " > 0 ORDER BY " + column + " DESC, updated_at ASC LIMIT ?")) {
            // A negative limit becomes LIMIT 0, which returns no rows.
            statement.setInt(1, Math.max(0, limit));
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(new BoardEntry(UUID.fromString(rows.getString(1)), rows.getString(2),
                            rows.getLong(3)));
                }
            }
        }
        return result;
    }

    /**
     * Ranks players by wins in one mode, with fewer games played breaking ties. The left join
     * keeps players who have no ecos_players row, listing them with an empty name.
     */
    public static List<BoardEntry> modeBoard(Connection connection, String mode, int limit) throws SQLException {
        List<BoardEntry> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT m.uuid, COALESCE(p.name, ''), m.wins FROM ecos_mode_stats m
                LEFT JOIN ecos_players p ON p.uuid = m.uuid
                WHERE m.mode = ? AND m.wins > 0
                ORDER BY m.wins DESC, m.games ASC LIMIT ?""")) {
            statement.setString(1, lower(mode));
            statement.setInt(2, Math.max(0, limit));
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(new BoardEntry(UUID.fromString(rows.getString(1)), rows.getString(2),
                            rows.getLong(3)));
                }
            }
        }
        return result;
    }

    /**
     * A null or blank mode, or "all" in any case, deletes the player's totals and every mode row.
     * A single mode deletes only that mode row and leaves the totals untouched. Records are kept
     * either way. Returns the total number of rows deleted.
     */
    public static int resetStats(Connection connection, UUID uuid, String mode) throws SQLException {
        boolean all = mode == null || mode.isBlank() || mode.equalsIgnoreCase("all");
        int changed = 0;
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            if (all) {
                changed += update(connection, "DELETE FROM ecos_players WHERE uuid = ?", uuid.toString());
                changed += update(connection, "DELETE FROM ecos_mode_stats WHERE uuid = ?", uuid.toString());
            } else {
                changed += update(connection, "DELETE FROM ecos_mode_stats WHERE uuid = ? AND mode = ?",
                        uuid.toString(), lower(mode));
            }
            connection.commit();
            return changed;
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * A null uuid clears every record in the arena. This delete runs in the connection's current
     * auto-commit mode.
     */
    public static int resetRecords(Connection connection, String arena, UUID uuid) throws SQLException {
        if (uuid == null) {
            return update(connection, "DELETE FROM ecos_records WHERE arena = ?", arena);
        }
        return update(connection, "DELETE FROM ecos_records WHERE arena = ? AND uuid = ?",
                arena, uuid.toString());
    }

    public static Map<String, String> loadSettings(Connection connection, UUID uuid) throws SQLException {
        Map<String, String> result = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT k, v FROM ecos_settings WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.put(rows.getString(1), rows.getString(2));
                }
            }
        }
        return result;
    }

    /**
     * A null value deletes the key; any other value inserts it or replaces the stored value.
     */
    public static void saveSetting(Connection connection, UUID uuid, String key, String value)
            throws SQLException {
        if (value == null) {
            update(connection, "DELETE FROM ecos_settings WHERE uuid = ? AND k = ?",
                    uuid.toString(), key);
            return;
        }
        update(connection, """
                INSERT INTO ecos_settings(uuid, k, v) VALUES(?, ?, ?)
                ON CONFLICT(uuid, k) DO UPDATE SET v = excluded.v""",
                uuid.toString(), key, value);
    }

    public static Map<String, Integer> counts(Connection connection) throws SQLException {
        Map<String, Integer> result = new LinkedHashMap<>();
        // The table names are fixed, so concatenating them into SQL only ever produces these four
        // queries; the LinkedHashMap keeps this order in the result.
        for (String table : List.of("ecos_players", "ecos_mode_stats", "ecos_records", "ecos_settings")) {
            try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + table);
                    ResultSet rows = statement.executeQuery()) {
                result.put(table, rows.next() ? rows.getInt(1) : 0);
            }
        }
        return result;
    }

    /**
     * Binds every value as a string at 1-based positions in order and returns the affected row
     * count.
     */
    private static int update(Connection connection, String sql, String... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            return statement.executeUpdate();
        }
    }

    private static String lower(String value) {
        // Null becomes "", so a missing mode is stored and searched as the empty string.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static String safeName(String name) {
        if (name == null) {
            return "";
        }
        // Cuts the name to 32 UTF-16 chars, so a 40-char name keeps its first 32; null becomes "".
        return name.length() > 32 ? name.substring(0, 32) : name;
    }
}
