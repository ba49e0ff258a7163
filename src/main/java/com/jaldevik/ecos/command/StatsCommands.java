/*
 * Serves the stats, top, records and hologram subcommands, reading and resetting player statistics
 * through the SQL stats service and managing leaderboard holograms. list builds one Shared helper
 * and gives it to all four commands, so they share one per-player cooldown map and the same
 * helpers for database access, name lookup and tab completion. Each database call returns a
 * future, and deliver runs the follow-up on the main thread; console senders already on it may get
 * the result inline after a short wait. The stats and records resets take two steps: without a
 * trailing "confirm" argument the command only prints the exact line to retype, and with it the
 * reset runs.
 */
package com.jaldevik.ecos.command;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.hologram.HologramManager;
import com.jaldevik.ecos.integration.IntegrationModule;
import com.jaldevik.ecos.integration.Integrations;
import com.jaldevik.ecos.stats.BoardEntry;
import com.jaldevik.ecos.stats.Leaderboards;
import com.jaldevik.ecos.stats.ModeStats;
import com.jaldevik.ecos.stats.PlayerStats;
import com.jaldevik.ecos.stats.RecordEntry;
import com.jaldevik.ecos.stats.SqlStatsService;
import com.jaldevik.ecos.stats.Times;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Public profile and reporting commands: /ecos stats, /ecos top, /ecos records, /ecos hologram. The stats, top and
 * records commands read from the SQL service and tell the sender when it is unavailable.
 */
public final class StatsCommands {

    /**
     * Board types accepted as the first argument of top and offered first in its tab completion;
     * execute also accepts "echo_kills", which is not listed here.
     */
    private static final List<String> TOP_TYPES = List.of("wins", "points", "kills", "heist", "war");
    /**
     * Group filters for the per-arena heist board; any other third argument is treated as no
     * filter, so all groups are shown.
     */
    private static final List<String> GROUPS = List.of("solo", "duo", "group");

    private StatsCommands() {
    }

    /**
     * All four commands get the same Shared instance, so a query that starts the cooldown in stats
     * also blocks top for that player until it runs out.
     */
    public static List<SubCommand> list(EcosPlugin plugin) {
        Shared shared = new Shared(plugin);
        return List.of(new StatsCmd(shared), new TopCmd(shared), new RecordsCmd(shared), new HologramCmd(shared));
    }

    /**
     * Holds the plugin and cooldowns, which maps a player's uuid to the epoch millis of their last
     * accepted query.
     */
    private static final class Shared {
        final EcosPlugin plugin;
        final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

        Shared(EcosPlugin plugin) {
            this.plugin = plugin;
        }

        Msg msg() {
            return plugin.msg();
        }

        /**
         * The SQL service when its database is available; otherwise tells the sender the stats are unavailable and
         * returns null.
         */
        SqlStatsService sql(CommandSender sender) {
            // Only a SqlStatsService with an available database passes; any other stats
            // implementation is reported to the sender exactly like a database outage.
            if (plugin.stats() instanceof SqlStatsService sql && sql.db().available()) {
                return sql;
            }
            msg().send(sender, "stats.unavailable");
            return null;
        }

        /**
         * Per-player cooldown on the stats queries; players with ecos.admin and non-player senders are exempt. True
         * when the sender must wait (the message is already out).
         */
        boolean cooldown(CommandSender sender) {
            if (!(sender instanceof Player player) || player.hasPermission("ecos.admin")) {
                return false;
            }
            // Negative config values clamp to 0, and 0 turns the cooldown off for everyone.
            long seconds = Math.max(0, plugin.getConfig().getLong("commands.stats-cooldown-seconds", 2));
            if (seconds == 0) {
                return false;
            }
            long now = System.currentTimeMillis();
            Long previous = cooldowns.get(player.getUniqueId());
            // Remaining wait is rounded up to whole seconds: with a 2 second cooldown and the last
            // query 500 ms ago, 2000 - 500 = 1500 ms, and (1500 + 999) / 1000 = 2 seconds are
            // shown.
            if (previous != null && now - previous < seconds * 1000L) {
                msg().send(sender, "stats.cooldown", "seconds", Math.max(1, ((seconds * 1000L) - (now - previous) + 999) / 1000));
                return true;
            }
            // The timestamp is stored only when the query is allowed, so rejected attempts do not
            // push the wait further out.
            cooldowns.put(player.getUniqueId(), now);
            // Pruning starts once the map holds more than 500 players and drops only entries older
            // than 60 seconds, so the map can stay above 500 while many players queried in the
            // last minute.
            if (cooldowns.size() > 500) {
                cooldowns.entrySet().removeIf(entry -> now - entry.getValue() > 60_000L);
            }
            return false;
        }

        /**
         * Hands the result to the consumer on the main thread. Non-player senders on the main thread first wait for it
         * up to commands.console-wait-ms; on timeout they fall back to the asynchronous path like players.
         */
        <T> void deliver(CommandSender sender, SqlStatsService sql, CompletableFuture<T> future, Consumer<T> consumer) {
            // Only non-player senders already on the main thread block here; the wait is clamped
            // to at least 1 ms, so a config value of 0 or below still waits 1 ms.
            if (!(sender instanceof Player) && Bukkit.isPrimaryThread()) {
                long wait = Math.max(1, plugin.getConfig().getLong("commands.console-wait-ms", 500));
                try {
                    // On success the consumer runs inline, before the command's execute returns.
                    consumer.accept(future.get(wait, TimeUnit.MILLISECONDS));
                    return;
                } catch (TimeoutException ignored) {
                    // still running: fall through to the asynchronous fallback
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops without sending any message or running
                    // the consumer.
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException e) {
                    // The query itself failed, so the sender sees the same unavailable message as
                    // for a database outage.
                    msg().send(sender, "stats.unavailable");
                    return;
                }
            }
            // Players, callers off the main thread and console waits that timed out all end up
            // here on the same future, so a timeout never starts a second query; on failure the
            // consumer is skipped.
            sql.onMain(future).whenComplete((result, throwable) -> {
                if (throwable != null) {
                    msg().send(sender, "stats.unavailable");
                } else {
                    consumer.accept(result);
                }
            });
        }

        /** Resolves a typed name to a profile, preferring the online player so the uuid is exactly right. */
        CompletableFuture<Optional<BoardEntry>> findPlayer(SqlStatsService sql, String name) {
            // An online player with that name wins over the database; the value 0 in the made-up
            // entry is never read by the callers, which use only uuid and name.
            Player online = Bukkit.getPlayerExact(name);
            if (online != null) {
                return CompletableFuture.completedFuture(Optional.of(new BoardEntry(online.getUniqueId(), online.getName(), 0)));
            }
            return sql.findByName(name);
        }

        /**
         * Arena ids for tab completion; a missing registry gives an empty list, and a runtime
         * exception while listing keeps whatever ids were collected before it.
         */
        List<String> arenaIds() {
            List<String> out = new ArrayList<>();
            try {
                if (plugin.arenas() != null) {
                    for (Arena arena : plugin.arenas().all()) {
                        out.add(arena.id());
                    }
                }
            } catch (RuntimeException ignored) {
            }
            return out;
        }

        /**
         * False both for an unknown id and when the arena registry is missing or throws, so
         * callers cannot tell these cases apart.
         */
        boolean arenaExists(String id) {
            try {
                return plugin.arenas() != null && plugin.arenas().get(id) != null;
            } catch (RuntimeException e) {
                return false;
            }
        }

        List<String> onlineNames() {
            List<String> out = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                out.add(player.getName());
            }
            return out;
        }

        /**
         * The prompt carries a localized description of what will be reset and the full command to
         * retype with confirm appended.
         */
        void askConfirm(CommandSender sender, String what, String retype) {
            msg().send(sender, "stats.confirm", "what", what, "command", retype);
        }
    }

    /**
     * Case-insensitive prefix match that keeps each option's original casing and order; a null
     * token counts as empty and keeps every option, and for example "He" keeps "heist".
     */
    private static List<String> filter(List<String> options, String token) {
        String low = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(low)) {
                out.add(option);
            }
        }
        return out;
    }

    /**
     * Only the last argument counts, so "confirm" in any other position is treated as an ordinary
     * argument; for example reset, a name, confirm is confirmed.
     */
    private static boolean isConfirm(String[] args) {
        return args.length > 0 && args[args.length - 1].equalsIgnoreCase("confirm");
    }

    /**
     * Returns the same array when there is no confirm; otherwise a copy one element shorter with
     * the trailing confirm dropped.
     */
    private static String[] withoutConfirm(String[] args) {
        if (!isConfirm(args)) {
            return args;
        }
        String[] out = new String[args.length - 1];
        System.arraycopy(args, 0, out, 0, out.length);
        return out;
    }

    private static final class StatsCmd implements SubCommand {

        private final Shared core;

        StatsCmd(Shared core) {
            this.core = core;
        }

        @Override
        public String name() {
            return "stats";
        }

        @Override
        public List<String> aliases() {
            return List.of("estadisticas");
        }

        @Override
        public String permission() {
            return "ecos.stats";
        }

        @Override
        public String usage() {
            return "stats [player]";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // The reset branch comes before the database check because reset checks its own
            // permission first and then the database.
            if (args.length > 0 && args[0].equalsIgnoreCase("reset")) {
                reset(sender, args);
                return;
            }
            SqlStatsService sql = core.sql(sender);
            if (sql == null) {
                return;
            }
            // With no arguments a player sees their own profile with no cooldown check, while
            // console senders get the usage message.
            if (args.length == 0) {
                if (sender instanceof Player player) {
                    show(sender, sql, player.getUniqueId(), player.getName());
                } else {
                    core.msg().send(sender, "stats.usage");
                }
                return;
            }
            // Typing one's own name, in any case, skips the ecos.stats.others check.
            boolean self = sender instanceof Player player && player.getName().equalsIgnoreCase(args[0]);
            if (!self && !sender.hasPermission("ecos.stats.others")) {
                core.msg().send(sender, "stats.no-permission-others");
                return;
            }
            // The cooldown only applies to lookups that name a player.
            if (core.cooldown(sender)) {
                return;
            }
            // Two chained deliveries: the name is resolved first, and then show queues a second
            // query for the profile.
            CompletableFuture<Optional<BoardEntry>> find = core.findPlayer(sql, args[0]);
            core.deliver(sender, sql, find, found -> {
                if (found.isEmpty()) {
                    core.msg().send(sender, "stats.player-not-found", "player", args[0]);
                    return;
                }
                show(sender, sql, found.get().uuid(), found.get().name());
            });
        }

        /**
         * fallbackName is shown whenever the stored profile name is null or blank.
         */
        private void show(CommandSender sender, SqlStatsService sql, UUID uuid, String fallbackName) {
            core.deliver(sender, sql, sql.loadProfile(uuid, fallbackName), profile -> {
                Msg msg = core.msg();
                PlayerStats stats = profile.stats();
                String name = stats.name() == null || stats.name().isBlank() ? fallbackName : stats.name();
                // A profile with zero games gets only the "none" message, with none of the mode or
                // best-time lines.
                if (stats.games() == 0) {
                    msg.send(sender, "stats.none", "player", name);
                    return;
                }
                ModeStats heist = profile.mode("heist");
                ModeStats war = profile.mode("war");
                msg.sendRaw(sender, "stats.header", "player", name);
                msg.sendRaw(sender, "stats.general", "games", stats.games(), "wins", stats.wins(),
                        "points", stats.points(), "time", Times.clock(stats.playSeconds()));
                msg.sendRaw(sender, "stats.heist", "completed", heist.wins(), "games", heist.games(),
                        "stars", heist.stars(), "streak", heist.bestStreak());
                msg.sendRaw(sender, "stats.war", "wins", war.wins(), "games", war.games(), "echo_kills", war.echoKills());
                msg.sendRaw(sender, "stats.echoes", "echoes", stats.echoesCreated(), "paradoxes", stats.paradoxes(),
                        "max_echoes", profile.maxEchoes(), "echo_kills", stats.echoKills());
                // Best times are keyed by "arena:mode"; copying them into a TreeMap sorts them by
                // key before the list is cut.
                Map<String, Long> bests = profile.bests();
                if (!bests.isEmpty()) {
                    msg.sendRaw(sender, "stats.bests-header");
                    int shown = 0;
                    for (Map.Entry<String, Long> entry : new TreeMap<>(bests).entrySet()) {
                        // The post-increment lets entries 0 to 7 through, so the ninth entry hits
                        // 8 >= 8 and stops the loop; at most eight bests are listed.
                        if (shown++ >= 8) {
                            break;
                        }
                        // The limit of 2 splits only at the first colon: "vault:war" gives arena
                        // vault and mode war, "a:b:c" gives mode "b:c", and a key with no colon
                        // falls back to the heist mode label.
                        String[] parts = entry.getKey().split(":", 2);
                        msg.sendRaw(sender, "stats.best-line", "arena", parts[0],
                                "mode", msg.raw(sender, "placeholder.mode." + (parts.length > 1 ? parts[1] : "heist")),
                                "time", Times.record(entry.getValue()));
                    }
                }
            });
        }

        /**
         * Expects reset, a player name, an optional mode and an optional trailing confirm.
         */
        private void reset(CommandSender sender, String[] args) {
            if (!sender.hasPermission("ecos.admin.stats")) {
                core.msg().send(sender, "command.no-permission");
                return;
            }
            boolean confirm = isConfirm(args);
            String[] rest = withoutConfirm(args);
            // rest must hold at least "reset" and a name once confirm is removed.
            if (rest.length < 2) {
                core.msg().send(sender, "stats.reset-usage");
                return;
            }
            SqlStatsService sql = core.sql(sender);
            if (sql == null) {
                return;
            }
            // The mode is lowercased but not checked against a list here; it is passed as typed to
            // resetStats, and "all" is used when none is given.
            String mode = rest.length > 2 ? rest[2].toLowerCase(Locale.ROOT) : "all";
            // The retype line keeps the name as typed and includes the mode only if one was given,
            // e.g. "/ecos stats reset <name> war confirm".
            String retype = "/ecos stats reset " + rest[1] + (rest.length > 2 ? " " + mode : "") + " confirm";
            // The player is resolved before asking for confirmation, so an unknown name fails at
            // the first step and nothing is changed until the confirmed retype.
            core.deliver(sender, sql, core.findPlayer(sql, rest[1]), found -> {
                if (found.isEmpty()) {
                    core.msg().send(sender, "stats.player-not-found", "player", rest[1]);
                    return;
                }
                BoardEntry target = found.get();
                if (!confirm) {
                    core.askConfirm(sender, core.msg().raw(sender, "stats.reset-what",
                            "player", target.name(), "mode", mode), retype);
                    return;
                }
                // rows is the count returned by resetStats, shown to the sender as is.
                core.deliver(sender, sql, sql.resetStats(target.uuid(), mode), rows ->
                        core.msg().send(sender, "stats.reset-done",
                                "player", target.name(), "mode", mode, "rows", rows));
            });
        }

        /**
         * The first argument offers online names, plus "reset" for holders of ecos.admin.stats;
         * later arguments follow the reset syntax only for those holders.
         */
        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            if (args.length == 1) {
                List<String> options = new ArrayList<>(core.onlineNames());
                if (sender.hasPermission("ecos.admin.stats")) {
                    options.add("reset");
                }
                return filter(options, args[0]);
            }
            if (args[0].equalsIgnoreCase("reset") && sender.hasPermission("ecos.admin.stats")) {
                if (args.length == 2) {
                    return filter(core.onlineNames(), args[1]);
                }
                if (args.length == 3) {
                    return filter(List.of("all", "heist", "war"), args[2]);
                }
                if (args.length == 4) {
                    return filter(List.of("confirm"), args[3]);
                }
            }
            return List.of();
        }
    }

    private static final class TopCmd implements SubCommand {

        private final Shared core;

        TopCmd(Shared core) {
            this.core = core;
        }

        @Override
        public String name() {
            return "top";
        }

        @Override
        public List<String> aliases() {
            return List.of("ranking");
        }

        @Override
        public String permission() {
            return "ecos.top";
        }

        @Override
        public String usage() {
            return "top [wins|points|kills|heist|war] [arena] [solo|duo|group]";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // With no arguments the board defaults to wins, so args[0] is only read below when at
            // least one argument exists.
            String type = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "wins";
            if (!TOP_TYPES.contains(type) && !type.equals("echo_kills")) {
                // A bare arena id is shorthand for its best-times board.
                if (core.arenaExists(args[0])) {
                    // Example: arguments vault duo become heist vault duo, and the recursive call
                    // then takes the per-arena heist branch.
                    String[] shifted = new String[args.length + 1];
                    shifted[0] = "heist";
                    System.arraycopy(args, 0, shifted, 1, args.length);
                    execute(sender, label, shifted);
                    return;
                }
                // Neither a known board type nor an existing arena id.
                core.msg().send(sender, "top.usage");
                return;
            }
            SqlStatsService sql = core.sql(sender);
            if (sql == null) {
                return;
            }
            // The cooldown is checked after the database check, so an outage never starts the
            // timer.
            if (core.cooldown(sender)) {
                return;
            }
            // Used to highlight the sender's own row; it is null for non-player senders.
            UUID self = sender instanceof Player player ? player.getUniqueId() : null;
            // "heist" with an arena argument shows that arena's best times; "heist" alone falls
            // through to the general heist board.
            if (type.equals("heist") && args.length > 1) {
                String arena = args[1].toLowerCase(Locale.ROOT);
                // An unrecognized group argument is dropped and the board shows all groups.
                String group = args.length > 2 && GROUPS.contains(args[2].toLowerCase(Locale.ROOT))
                        ? args[2].toLowerCase(Locale.ROOT) : null;
                String groupLabel = group == null ? core.msg().raw(sender, "records.group.all")
                        : core.msg().raw(sender, "records.group." + group);
                // The top 10 times for that arena and group are fetched; the arena id is
                // lowercased but not checked against the registry.
                core.deliver(sender, sql, sql.topTimes(arena, "heist", group, 10), records -> {
                    core.msg().sendRaw(sender, "top.header.heist-arena", "arena", arena, "group", groupLabel);
                    if (records.isEmpty()) {
                        core.msg().sendRaw(sender, "top.empty");
                        return;
                    }
                    int rank = 1;
                    for (RecordEntry record : records) {
                        // Ranks start at 1 and follow the order of the returned list.
                        line(sender, rank++, record.name(), Times.record(record.bestMillis()), record.uuid().equals(self));
                    }
                });
                return;
            }
            // The board key comes from Leaderboards.boardKey; headerKey maps kills to echo_kills,
            // so both spellings use the same header.
            String board = Leaderboards.boardKey(type);
            String headerKey = type.equals("kills") ? "echo_kills" : type;
            core.deliver(sender, sql, sql.board(board, 10), entries -> {
                core.msg().sendRaw(sender, "top.header." + headerKey);
                if (entries.isEmpty()) {
                    core.msg().sendRaw(sender, "top.empty");
                    return;
                }
                int rank = 1;
                for (BoardEntry entry : entries) {
                    line(sender, rank++, entry.name(), Long.toString(entry.value()), entry.uuid().equals(self));
                }
            });
        }

        /**
         * A null or blank name is replaced by a placeholder, and isYou selects the highlighted
         * line template.
         */
        private void line(CommandSender sender, int rank, String name, String value, boolean isYou) {
            String safeName = name == null || name.isBlank()
                    ? core.msg().raw(sender, "placeholder.top.empty-name") : name;
            core.msg().sendRaw(sender, isYou ? "top.line-you" : "top.line",
                    "rank", rank, "player", safeName, "value", value);
        }

        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            // The first argument offers board types followed by arena ids, which matches the arena
            // shorthand in execute.
            if (args.length == 1) {
                List<String> options = new ArrayList<>(TOP_TYPES);
                options.addAll(core.arenaIds());
                return filter(options, args[0]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("heist")) {
                return filter(core.arenaIds(), args[1]);
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("heist")) {
                return filter(GROUPS, args[2]);
            }
            return List.of();
        }
    }

    private static final class RecordsCmd implements SubCommand {

        private final Shared core;

        RecordsCmd(Shared core) {
            this.core = core;
        }

        @Override
        public String name() {
            return "records";
        }

        @Override
        public String permission() {
            return "ecos.admin.stats";
        }

        @Override
        public String usage() {
            return "records reset <arena> [player]";
        }

        /**
         * Expects reset, an arena, an optional player and an optional trailing confirm.
         */
        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            boolean confirm = isConfirm(args);
            String[] rest = withoutConfirm(args);
            // Anything other than reset followed by an arena prints the usage.
            if (rest.length < 2 || !rest[0].equalsIgnoreCase("reset")) {
                core.msg().send(sender, "records.usage");
                return;
            }
            SqlStatsService sql = core.sql(sender);
            if (sql == null) {
                return;
            }
            // The arena is lowercased, but the player name in the retype line keeps its typed
            // spelling.
            String arena = rest[1].toLowerCase(Locale.ROOT);
            String retype = "/ecos records reset " + arena + (rest.length > 2 ? " " + rest[2] : "") + " confirm";
            // With no player, the whole arena is reset: resetRecords gets a null player and done
            // reports the arena-wide message.
            if (rest.length < 3) {
                if (!confirm) {
                    core.askConfirm(sender, core.msg().raw(sender, "records.reset-what-all", "arena", arena), retype);
                    return;
                }
                core.deliver(sender, sql, sql.resetRecords(arena, null), rows -> done(sender, arena, null, rows));
                return;
            }
            // For a single player the name is resolved first, so an unknown name fails before any
            // confirmation prompt.
            core.deliver(sender, sql, core.findPlayer(sql, rest[2]), found -> {
                if (found.isEmpty()) {
                    core.msg().send(sender, "stats.player-not-found", "player", rest[2]);
                    return;
                }
                BoardEntry target = found.get();
                if (!confirm) {
                    core.askConfirm(sender, core.msg().raw(sender, "records.reset-what-player",
                            "arena", arena, "player", target.name()), retype);
                    return;
                }
                core.deliver(sender, sql, sql.resetRecords(arena, target.uuid()),
                        rows -> done(sender, arena, target.name(), rows));
            });
        }

        /**
         * A null playerName selects the arena-wide completion message.
         */
        private void done(CommandSender sender, String arena, String playerName, Integer rows) {
            if (playerName == null) {
                core.msg().send(sender, "records.reset-done-all", "arena", arena, "rows", rows);
            } else {
                core.msg().send(sender, "records.reset-done-player", "arena", arena, "player", playerName, "rows", rows);
            }
        }

        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            if (args.length == 1) {
                return filter(List.of("reset"), args[0]);
            }
            if (args.length == 2) {
                return filter(core.arenaIds(), args[1]);
            }
            if (args.length == 3) {
                return filter(core.onlineNames(), args[2]);
            }
            if (args.length == 4) {
                return filter(List.of("confirm"), args[3]);
            }
            return List.of();
        }
    }

    private static final class HologramCmd implements SubCommand {

        private final Shared core;

        HologramCmd(Shared core) {
            this.core = core;
        }

        @Override
        public String name() {
            return "hologram";
        }

        @Override
        public List<String> aliases() {
            return List.of("holograma");
        }

        @Override
        public String permission() {
            return "ecos.admin.hologram";
        }

        @Override
        public String usage() {
            return "hologram <create|remove|list> ...";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // Holograms are unavailable when either the integrations object or its hologram
            // manager is missing.
            Integrations integrations = IntegrationModule.of(core.plugin);
            HologramManager holograms = integrations == null ? null : integrations.holograms();
            if (holograms == null) {
                core.msg().send(sender, "hologram.unavailable");
                return;
            }
            // No arguments becomes an empty string, which falls to the usage message.
            switch (args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "") {
                case "create" -> create(sender, holograms, args);
                case "remove" -> remove(sender, holograms, args);
                case "list" -> list(sender, holograms);
                default -> core.msg().send(sender, "hologram.usage");
            }
        }

        /**
         * Players only, because the hologram is placed relative to the sender's location.
         */
        private void create(CommandSender sender, HologramManager holograms, String[] args) {
            if (!(sender instanceof Player player)) {
                core.msg().send(sender, "command.players-only");
                return;
            }
            if (args.length < 2) {
                core.msg().send(sender, "hologram.usage");
                return;
            }
            String type = args[1].toLowerCase(Locale.ROOT);
            // "kills" is accepted as an alias for the echo_kills type before it is checked against
            // TYPES.
            if (type.equals("kills")) {
                type = "echo_kills";
            }
            if (!HologramManager.TYPES.contains(type)) {
                core.msg().send(sender, "hologram.unknown-type", "type", args[1],
                        "types", String.join(", ", HologramManager.TYPES));
                return;
            }
            String arena = null;
            int index = 2;
            // For heist, a non-numeric third argument is the arena and the size moves to the
            // fourth: "create heist 5" makes a board of size 5, while "create heist vault 5" makes
            // an arena board of size 5.
            if (type.equals("heist") && args.length > 2 && !isNumber(args[2])) {
                arena = args[2].toLowerCase(Locale.ROOT);
                index = 3;
                // An unknown arena only triggers a warning; the hologram is still created with
                // that arena.
                if (!core.arenaExists(arena)) {
                    core.msg().send(sender, "hologram.arena-not-found", "arena", arena);
                }
            }
            int size = 10;
            if (args.length > index) {
                if (!isNumber(args[index])) {
                    core.msg().send(sender, "hologram.usage");
                    return;
                }
                // isNumber has already confirmed the value parses; it is clamped to 1..10, so 25
                // becomes 10 and 0 or -3 become 1.
                size = Math.max(1, Math.min(10, Integer.parseInt(args[index])));
            }
            // A disabled manager only triggers a warning; creation still goes ahead.
            if (!holograms.enabled()) {
                core.msg().send(sender, "hologram.disabled");
            }
            // The hologram is placed 2.5 blocks above the player's location.
            Location location = player.getLocation().add(0, 2.5, 0);
            HologramManager.Hologram created = holograms.create(location, type, arena, size);
            // A null result from create is reported as a failed save.
            if (created == null) {
                core.msg().send(sender, "hologram.save-failed");
                return;
            }
            core.msg().send(sender, "hologram.created", "id", created.id(), "type", type, "size", size);
        }

        private void remove(CommandSender sender, HologramManager holograms, String[] args) {
            HologramManager.Hologram target;
            // Lookup by id when one is given; otherwise the nearest hologram for players, while
            // console senders need an id.
            if (args.length > 1) {
                target = holograms.get(args[1]);
            } else if (sender instanceof Player player) {
                // Without an id, removes the hologram nearest to the player, within 6 blocks.
                target = holograms.nearest(player.getLocation(), 6);
            } else {
                core.msg().send(sender, "hologram.usage");
                return;
            }
            if (target == null) {
                core.msg().send(sender, "hologram.not-found");
                return;
            }
            // A false result from remove is reported as a failed save.
            if (!holograms.remove(target)) {
                core.msg().send(sender, "hologram.save-failed");
                return;
            }
            core.msg().send(sender, "hologram.removed", "id", target.id());
        }

        private void list(CommandSender sender, HologramManager holograms) {
            // all() is called again for the count and for the loop, so all three calls read the
            // manager's current list.
            if (holograms.all().isEmpty()) {
                core.msg().send(sender, "hologram.list-empty");
                return;
            }
            core.msg().send(sender, "hologram.list-header", "count", holograms.all().size());
            for (HologramManager.Hologram hologram : holograms.all()) {
                // Coordinates are floored to whole blocks, and a null arena is shown as "-".
                core.msg().sendRaw(sender, "hologram.list-line",
                        "id", hologram.id(), "type", hologram.type(),
                        "arena", hologram.arena() == null ? "-" : hologram.arena(),
                        "size", hologram.size(), "world", hologram.world(),
                        "x", (int) Math.floor(hologram.x()), "y", (int) Math.floor(hologram.y()),
                        "z", (int) Math.floor(hologram.z()));
            }
        }

        /**
         * True only when Integer.parseInt accepts the text, so values outside the int range count
         * as not a number.
         */
        private static boolean isNumber(String value) {
            try {
                Integer.parseInt(value);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }

        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            // Completion follows the create syntax by position; remove offers existing hologram
            // ids.
            if (args.length == 1) {
                return filter(List.of("create", "remove", "list"), args[0]);
            }
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("create")) {
                if (args.length == 2) {
                    return filter(HologramManager.TYPES, args[1]);
                }
                // After "heist", the third argument offers arena ids plus "10", since that slot
                // can hold either an arena or a size.
                if (args.length == 3 && args[1].equalsIgnoreCase("heist")) {
                    List<String> options = new ArrayList<>(core.arenaIds());
                    options.add("10");
                    return filter(options, args[2]);
                }
                // Any other third or fourth argument of create gets the sample sizes 3, 5 and 10.
                if (args.length <= 4) {
                    return filter(List.of("3", "5", "10"), args[args.length - 1]);
                }
            }
            if (sub.equals("remove") && args.length == 2) {
                // Hologram ids are read fresh on each completion; a missing integration or manager
                // gives an empty list.
                Integrations integrations = IntegrationModule.of(core.plugin);
                List<String> ids = new ArrayList<>();
                if (integrations != null && integrations.holograms() != null) {
                    for (HologramManager.Hologram hologram : integrations.holograms().all()) {
                        ids.add(hologram.id());
                    }
                }
                return filter(ids, args[1]);
            }
            return List.of();
        }
    }
}
