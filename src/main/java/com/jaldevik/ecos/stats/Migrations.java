/*
 * Holds the ordered list of forward-only schema steps. latest() reports the version of the last
 * step in the list. That is only correct while the list stays non-empty and sorted by rising
 * version, so any new step must be appended after V1 with a higher number. Every statement in V1
 * uses IF NOT EXISTS, so running it against a database that already has the tables changes
 * nothing.
 */
package com.jaldevik.ecos.stats;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The ordered schema migrations.
 */
public final class Migrations {

    /**
     * This holder class only has static members, so it is never instantiated.
     */
    private Migrations() {
    }

    /** The schema steps, in version order. */
    private static final List<Migration> ALL = List.of(new V1());

    /** Every migration, in version order. */
    public static List<Migration> all() {
        // Callers receive the same immutable list that List.of built.
        return ALL;
    }

    /** The newest schema version this build ships. */
    public static int latest() {
        // With only V1 present, this returns 1.
        return ALL.get(ALL.size() - 1).version();
    }

    /** The first version: every table the engine reads or writes. */
    private static final class V1 implements Migration {

        @Override
        public int version() {
            // This version number must match the position of this step in ALL.
            return 1;
        }

        @Override
        public void apply(Connection connection) throws SQLException {
            // One Statement runs every DDL command, and try-with-resources closes it even when a
            // command fails partway through.
            try (Statement statement = connection.createStatement()) {
                // This is a general key-value table, holding one text value per key.
                statement.execute("CREATE TABLE IF NOT EXISTS ecos_meta (k TEXT PRIMARY KEY, v TEXT)");

                // The name_lower column holds a lowercased copy of the name so that name lookups
                // can use the index below. Each player has exactly one row, because uuid is the
                // primary key.
                statement.execute("CREATE TABLE IF NOT EXISTS ecos_players ("
                        + "uuid TEXT PRIMARY KEY, name TEXT NOT NULL DEFAULT '', name_lower TEXT NOT NULL DEFAULT '', "
                        + "points INTEGER NOT NULL DEFAULT 0, games INTEGER NOT NULL DEFAULT 0, "
                        + "wins INTEGER NOT NULL DEFAULT 0, rounds INTEGER NOT NULL DEFAULT 0, "
                        + "echoes_created INTEGER NOT NULL DEFAULT 0, echoes_lost INTEGER NOT NULL DEFAULT 0, "
                        + "echo_kills INTEGER NOT NULL DEFAULT 0, paradoxes INTEGER NOT NULL DEFAULT 0, "
                        + "play_seconds INTEGER NOT NULL DEFAULT 0, max_echoes INTEGER NOT NULL DEFAULT 0, "
                        + "created_at INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL DEFAULT 0)");
                // Name lookup and the two competitive leaderboards — cross-player
                // sorts the PRIMARY KEY on uuid cannot serve.
                statement.execute("CREATE INDEX IF NOT EXISTS ecos_players_name ON ecos_players(name_lower)");
                // These two indexes let the wins and points leaderboards sort across all players
                // without a full table scan.
                statement.execute("CREATE INDEX IF NOT EXISTS ecos_players_wins ON ecos_players(wins)");
                statement.execute("CREATE INDEX IF NOT EXISTS ecos_players_points ON ecos_players(points)");

                // The key (uuid, mode) allows one row per player per mode, so per-mode counters
                // are updated in place.
                statement.execute("CREATE TABLE IF NOT EXISTS ecos_mode_stats ("
                        + "uuid TEXT NOT NULL, mode TEXT NOT NULL, games INTEGER NOT NULL DEFAULT 0, "
                        + "wins INTEGER NOT NULL DEFAULT 0, streak INTEGER NOT NULL DEFAULT 0, "
                        + "best_streak INTEGER NOT NULL DEFAULT 0, stars INTEGER NOT NULL DEFAULT 0, "
                        + "echo_kills INTEGER NOT NULL DEFAULT 0, play_seconds INTEGER NOT NULL DEFAULT 0, "
                        + "PRIMARY KEY(uuid, mode))");
                // Leading with mode lets a single mode's leaderboard be read in wins order.
                statement.execute("CREATE INDEX IF NOT EXISTS ecos_mode_stats_wins ON ecos_mode_stats(mode, wins)");

                // The key (arena, mode, grp, uuid) allows at most one row per player for each
                // arena, mode and group, so a new best must replace the old row.
                statement.execute("CREATE TABLE IF NOT EXISTS ecos_records ("
                        + "arena TEXT NOT NULL, mode TEXT NOT NULL, grp TEXT NOT NULL, uuid TEXT NOT NULL, "
                        + "name TEXT NOT NULL DEFAULT '', best_millis INTEGER NOT NULL, rounds INTEGER NOT NULL DEFAULT 0, "
                        + "echoes_used INTEGER NOT NULL DEFAULT 0, stars INTEGER NOT NULL DEFAULT 0, "
                        + "achieved_at INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(arena, mode, grp, uuid))");
                // The game-records leaderboard ranks by (arena, mode, group,
                // best time); the player index serves reads of one player's rows.
                statement.execute("CREATE INDEX IF NOT EXISTS ecos_records_best ON ecos_records(arena, mode, grp, best_millis)");
                // This index serves reads of one player's record rows.
                statement.execute("CREATE INDEX IF NOT EXISTS ecos_records_player ON ecos_records(uuid)");

                // Each player holds at most one value per setting key.
                statement.execute("CREATE TABLE IF NOT EXISTS ecos_settings ("
                        + "uuid TEXT NOT NULL, k TEXT NOT NULL, v TEXT NOT NULL, "
                        + "PRIMARY KEY(uuid, k))");
            }
        }
    }
}
