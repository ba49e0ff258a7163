/*
 * Answers placeholder requests by mapping a lowercased key to live game data, to cached snapshots
 * or to stored statistics and leaderboards. Keys that read game state (per-player live keys, mode
 * counts and arena fields) are computed directly on the server main thread. Other threads read the
 * maps that snapshot last built, and the integration tick rebuilds them. Paradox counts per game
 * come in through countParadox and are dropped by gameEnded, or by the next snapshot once the game
 * no longer exists. Statistic, record and top keys need the SQL stats service and otherwise
 * resolve to zero, empty text or configured messages.
 */
package com.jaldevik.ecos.integration;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameManager;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.stats.BoardEntry;
import com.jaldevik.ecos.stats.Leaderboards;
import com.jaldevik.ecos.stats.ModeStats;
import com.jaldevik.ecos.stats.PlayerProfile;
import com.jaldevik.ecos.stats.PlayerStats;
import com.jaldevik.ecos.stats.SqlStatsService;
import com.jaldevik.ecos.stats.Times;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class EcosPlaceholders {
    /**
     * Player-bound keys that snapshot precomputes for each online player; every other key is
     * parsed by prefix in resolveNow.
     */
    private static final Set<String> LIVE_KEYS = Set.of("in_game", "mode", "arena", "round", "rounds", "round_time", "my_echoes", "paradoxes_game");
    private final EcosPlugin plugin;
    /**
     * Paradox counts keyed by game id and then by echo owner; the inner maps are created lazily by
     * countParadox.
     */
    private final Map<UUID, Map<UUID, Integer>> paradoxes = new ConcurrentHashMap<>();
    /**
     * Both snapshot maps are replaced whole and never mutated, so a volatile read gives another
     * thread one complete set of values.
     */
    private volatile Map<UUID, Map<String, String>> playerSnapshot = Map.of();
    private volatile Map<String, String> globalSnapshot = Map.of();

    public EcosPlaceholders(final EcosPlugin plugin) {
        this.plugin = plugin;
    }

    void countParadox(final UUID gameId, final UUID owner) {
        if (gameId == null || owner == null) return;
        // The first paradox of an owner stores 1, and each later one adds 1 through Integer::sum.
        paradoxes.computeIfAbsent(gameId, k -> new ConcurrentHashMap<>()).merge(owner, 1, Integer::sum);
    }

    void gameEnded(final UUID gameId) {
        if (gameId != null) paradoxes.remove(gameId);
    }

    // Caches values so requests off the main thread can be answered without touching game state.
    void snapshot() {
        // Fresh maps are filled locally and only assigned to the volatile fields at the end, so
        // readers never see a half-built snapshot.
        final Map<UUID, Map<String, String>> players = new HashMap<>();
        for (final Player player : Bukkit.getOnlinePlayers()) {
            final Map<String, String> values = new HashMap<>();
            for (final String key : LIVE_KEYS) values.put(key, live(player, key));
            players.put(player.getUniqueId(), values);
        }
        final Map<String, String> global = new HashMap<>();
        final GameManager games = plugin.games();
        if (plugin.arenas() != null) for (final Arena arena : plugin.arenas().all()) {
            // The key layout matches what resolveNow parses: arena "alpha" yields
            // arena_alpha_state, arena_alpha_players, arena_alpha_max and arena_alpha_round.
            for (final String key : List.of("state", "players", "max", "round")) global.put("arena_" + arena.id() + "_" + key, arenaValue(arena.id(), key));
            // Mode keys exist only for modes that some arena lists; off the main thread any other
            // mode key falls back to "0".
            for (final String mode : arena.modes()) {
                global.put("mode_" + mode + "_playing", modeValue(mode, true));
                global.put("mode_" + mode + "_waiting", modeValue(mode, false));
            }
        }
        if (games != null) {
            final Set<UUID> live = new HashSet<>();
            for (final Game game : games.games()) live.add(game.id());
            // Drops counts for games the manager no longer holds, even when gameEnded was never
            // called for them.
            paradoxes.keySet().removeIf(id -> !live.contains(id));
        }
        playerSnapshot = players;
        globalSnapshot = global;
    }

    public String resolve(final OfflinePlayer player, final String request) {
        if (request == null) return null;
        try {
            // Keys match case-insensitively because they are lowercased with the root locale; a
            // null request returns null.
            return resolveNow(player, request.toLowerCase(Locale.ROOT));
        } catch (final Throwable ignored) {
            return "";
        }
    }

    private String resolveNow(final OfflinePlayer player, final String key) {
        // On the main thread values are computed live; on any other thread they come from the last
        // snapshot.
        final boolean main = Bukkit.isPrimaryThread();
        if (LIVE_KEYS.contains(key)) {
            if (player == null) return "";
            if (main) {
                final Player online = player.getPlayer();
                // An offline player gets the not-in-game values from live(null, key): "no" text
                // for in_game, and "0" or empty text for the rest.
                return online == null ? live(null, key) : live(online, key);
            }
            final Map<String, String> values = playerSnapshot.get(player.getUniqueId());
            final String cached = values == null ? null : values.get(key);
            // A player missing from the snapshot, such as one who joined after the last tick, gets
            // the same not-in-game defaults.
            return cached != null ? cached : live(null, key);
        }
        // The substrings skip the prefixes: "top_" is 4 characters and "record_" is 7.
        if (key.startsWith("top_")) return top(player, key.substring(4));
        if (key.startsWith("record_")) return record(player, key.substring(7));
        if (key.startsWith("mode_") && (key.endsWith("_playing") || key.endsWith("_waiting"))) {
            // mode_heist_playing gives the mode between index 5 and the last underscore ("heist"),
            // so mode ids that contain underscores still parse.
            final String mode = key.substring(5, key.lastIndexOf('_'));
            if (main) return modeValue(mode, key.endsWith("_playing"));
            return globalSnapshot.getOrDefault(key, "0");
        }
        if (key.startsWith("arena_")) {
            final int sep = key.lastIndexOf('_');
            // A separator at or before index 6 leaves no arena id; arena__state has its last
            // underscore at 6 and returns null.
            if (sep <= 6) return null;
            final String field = key.substring(sep + 1);
            if (!List.of("state", "players", "max", "round").contains(field)) return null;
            final String arenaId = key.substring(6, sep);
            if (main) return arenaValue(arenaId, field);
            // An arena missing from the snapshot falls back to arenaValue(null, field), which
            // gives unknown-state text or "0".
            return globalSnapshot.getOrDefault(key, arenaValue(null, field));
        }
        if (key.startsWith("best_")) {
            final PlayerProfile profile = profile(player);
            // best_<id> reads the profile's best heist value for that id; a negative value means
            // there is no record.
            final long best = profile == null ? -1 : profile.best(key.substring(5), "heist");
            return best < 0 ? text(player, "placeholder.none") : Times.record(best);
        }
        // Every other key is treated as a statistic; an unrecognised one returns null.
        return stat(player, key);
    }

    private String stat(final OfflinePlayer player, final String key) {
        final PlayerProfile profile = profile(player);
        final PlayerStats global = profile == null ? null : profile.stats();
        // Fixed global keys; a missing profile reports 0 rather than empty text.
        switch (key) {
            case "games" -> {
                return n(global == null ? 0 : global.games());
            }
            case "wins" -> {
                return n(global == null ? 0 : global.wins());
            }
            case "points" -> {
                return n(global == null ? 0 : global.points());
            }
            case "rounds_played" -> {
                return n(global == null ? 0 : global.rounds());
            }
            case "echoes_total" -> {
                return n(global == null ? 0 : global.echoesCreated());
            }
            case "paradoxes_total" -> {
                return n(global == null ? 0 : global.paradoxes());
            }
            case "echo_kills" -> {
                return n(global == null ? 0 : global.echoKills());
            }
            case "max_echoes" -> {
                return n(profile == null ? 0 : profile.maxEchoes());
            }
            case "play_time" -> {
                return Times.clock(global == null ? 0 : global.playSeconds());
            }
            case "heists_completed" -> {
                return n(profile == null ? 0 : profile.mode("heist").wins());
            }
            case "war_wins" -> {
                return n(profile == null ? 0 : profile.mode("war").wins());
            }
            case "war_echo_kills" -> {
                return n(profile == null ? 0 : profile.mode("war").echoKills());
            }
            default -> {
            }
        }
        // Otherwise the key is read as <mode>_<field>, split at the first underscore:
        // war_best_streak gives mode "war" and field "best_streak".
        final int sep = key.indexOf('_');
        if (sep <= 0) return null;
        final String mode = key.substring(0, sep);
        final String field = key.substring(sep + 1);
        // Without a profile the mode's empty stats are used, so the known fields report 0.
        final ModeStats stats = profile == null ? ModeStats.empty(mode) : profile.mode(mode);
        return switch (field) {
            case "games" -> n(stats.games());
            case "wins" -> n(stats.wins());
            case "best_streak" -> n(stats.bestStreak());
            case "stars" -> n(stats.stars());
            default -> null;
        };
    }

    private String record(final OfflinePlayer player, final String part) {
        final boolean time;
        if (part.endsWith("_time")) time = true;
        else if (part.endsWith("_name")) time = false;
        else return null;
        // Both suffixes are 5 characters long, so one substring strips either: vault_time gives
        // the id "vault".
        final String id = part.substring(0, part.length() - 5);
        final Leaderboards boards = boards();
        if (boards == null) return "";
        final String full = Leaderboards.timeKey(id, "heist", null);
        // Only the first entry is read below, so want is called with 1.
        boards.want(full, 1);
        final List<? extends BoardEntry> top = boards.get(full);
        if (top == null || top.isEmpty()) return time ? text(player, "placeholder.none") : text(player, "placeholder.top.empty-name");
        return time ? Times.record(top.get(0).value()) : top.get(0).name();
    }

    private String top(final OfflinePlayer player, final String key) {
        final boolean name;
        if (key.endsWith("_value")) name = false;
        else if (key.endsWith("_name")) name = true;
        else return null;
        // Strips "_name" (5) or "_value" (6), and the last underscore then separates the board
        // from the rank: wins_3_name gives rest "wins_3", rank 3 and board "wins".
        final String rest = key.substring(0, key.length() - (name ? 5 : 6));
        final int sep = rest.lastIndexOf('_');
        if (sep <= 0) return null;
        final int rank;
        try {
            rank = Integer.parseInt(rest.substring(sep + 1));
        } catch (final NumberFormatException ignored) {
            return null;
        }
        // Only ranks 1 to 10 are accepted, matching the 10 entries passed to want below.
        if (rank < 1 || rank > 10) return null;
        final String full = boardKey(rest.substring(0, sep));
        if (full == null) return null;
        final Leaderboards boards = boards();
        if (boards == null) return "";
        boards.want(full, 10);
        final List<? extends BoardEntry> top = boards.get(full);
        // A board shorter than the rank gives empty-name or empty-value text rather than null, so
        // the key is still treated as known.
        if (top == null || top.size() < rank) return name ? text(player, "placeholder.top.empty-name") : text(player, "placeholder.top.empty-value");
        final BoardEntry entry = top.get(rank - 1);
        if (name) return entry.name() == null || entry.name().isBlank() ? text(player, "placeholder.top.empty-name") : entry.name();
        return Leaderboards.isTime(full) ? Times.record(entry.value()) : n(entry.value());
    }

    /**
     * Names that Leaderboards already knows win; otherwise heist_<arena>, with an optional _solo,
     * _duo or _group suffix, maps to a heist time board.
     */
    String boardKey(final String part) {
        final String known = Leaderboards.boardKey(part);
        if (known != null) return known;
        if (!part.startsWith("heist_")) return null;
        final String rest = part.substring(6);
        // A team suffix is stripped only when the whole rest is not an arena id: heist_vault_duo,
        // with no arena "vault_duo", gives arena "vault" and team "duo".
        for (final String team : List.of("solo", "duo", "group")) if (rest.endsWith("_" + team) && !arenaExists(rest)) {
            return Leaderboards.timeKey(rest.substring(0, rest.length() - team.length() - 1), "heist", team);
        }
        // Without a team suffix the time key is built with a null team; heist_ alone gives null.
        return rest.isEmpty() ? null : Leaderboards.timeKey(rest, "heist", null);
    }

    private boolean arenaExists(final String arenaId) {
        try {
            return plugin.arenas() != null && plugin.arenas().get(arenaId) != null;
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    private String live(final Player player, final String key) {
        final Game game = player == null || plugin.games() == null ? null : plugin.games().gameOf(player);
        if (key.equals("in_game")) return text(player, game == null ? "placeholder.no" : "placeholder.yes");
        // Outside a game the numeric keys (my_echoes, paradoxes_game, and round, rounds and
        // round_time through the prefix check) give "0", and the others give empty text.
        if (game == null) return key.equals("my_echoes") || key.equals("paradoxes_game") || key.startsWith("round") ? "0" : "";
        return switch (key) {
            case "mode" -> text(player, "placeholder.mode." + game.modeId());
            case "arena" -> game.arenaId();
            case "round" -> n(game.round());
            case "rounds" -> n(game.rounds());
            // Remaining ticks are clamped at 0 and divided by 20 ticks per second: 1200 round
            // ticks with 300 elapsed gives 45 seconds.
            case "round_time" -> Times.clock(Math.max(0, game.roundTicks() - game.roundTick()) / 20L);
            case "my_echoes" -> n(myEchoes(game, player.getUniqueId()));
            case "paradoxes_game" -> {
                final Map<UUID, Integer> counts = paradoxes.get(game.id());
                yield n(counts == null ? 0 : counts.getOrDefault(player.getUniqueId(), 0));
            }
            default -> "";
        };
    }

    private static int myEchoes(final Game game, final UUID owner) {
        int count = 0;
        final var manager = game.echoes();
        // A game without an echo manager counts 0 echoes.
        for (final Echo echo : manager == null ? List.<Echo>of() : manager.echoes()) if (owner.equals(echo.owner())) count++;
        return count;
    }

    /**
     * With playing true, counts active participants in games of this mode that are past WAITING
     * and STARTING; with false, only those still in one of these two states.
     */
    private String modeValue(final String mode, final boolean playing) {
        final GameManager games = plugin.games();
        if (games == null) return "0";
        int count = 0;
        for (final Game game : games.games()) {
            if (!mode.equals(game.modeId())) continue;
            final boolean startingNow = game.stateName().equals("WAITING") || game.stateName().equals("STARTING");
            if (startingNow == playing) continue;
            for (final Participant participant : game.participants()) {
                final ParticipantState state = participant.state();
                // Participants who left or are spectating are not counted, here and in the arena
                // player count.
                if (state != ParticipantState.LEFT && state != ParticipantState.SPECTATING) count++;
            }
        }
        return n(count);
    }

    private String arenaValue(final String arenaId, final String field) {
        final Arena arena = arenaId == null || plugin.arenas() == null ? null : plugin.arenas().get(arenaId);
        final Game game = arenaId == null || plugin.games() == null ? null : plugin.games().gameOf(arenaId);
        return switch (field) {
            case "state" -> {
                if (arena == null) yield text(null, "placeholder.state.unknown");
                // The message key comes from the lowercased state name, so a STARTING game reads
                // placeholder.state.starting.
                if (game != null) yield text(null, "placeholder.state." + game.stateName().toLowerCase(Locale.ROOT));
                yield text(null, arena.enabled() ? "placeholder.state.idle" : "placeholder.state.disabled");
            }
            case "players" -> {
                if (game == null) yield "0";
                int count = 0;
                for (final Participant participant : game.participants()) {
                    final ParticipantState state = participant.state();
                    if (state != ParticipantState.LEFT && state != ParticipantState.SPECTATING) count++;
                }
                yield n(count);
            }
            case "max" -> {
                if (arena == null) yield "0";
                // The limit uses the running game's mode, else the first mode the arena lists,
                // else "heist".
                yield n(arena.maxPlayers(game != null ? game.modeId() : (arena.modes().isEmpty() ? "heist" : arena.modes().iterator().next())));
            }
            case "round" -> n(game == null ? 0 : game.round());
            default -> "";
        };
    }

    private SqlStatsService sql() {
        // Stats, boards and profiles are only available when the stats service is the SQL one; any
        // other backend gives null here.
        return plugin.stats() instanceof SqlStatsService sql ? sql : null;
    }

    private Leaderboards boards() {
        final SqlStatsService sql = sql();
        return sql == null ? null : sql.boards();
    }

    private PlayerProfile profile(final OfflinePlayer player) {
        final SqlStatsService sql = sql();
        if (sql == null || player == null) return null;
        return sql.profileOrLoad(player.getUniqueId(), player.getName());
    }

    private String text(final OfflinePlayer player, final String key) {
        if (plugin.msg() == null) return "";
        // Messages are looked up for the online player when there is one, else for null.
        final Player online = player == null ? null : player.getPlayer();
        return plugin.msg().raw(online, key);
    }

    private static String n(final long value) {
        return Long.toString(value);
    }
}
