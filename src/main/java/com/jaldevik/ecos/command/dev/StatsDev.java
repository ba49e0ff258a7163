/*
 * Drives the SQL-backed statistics service by hand: it writes made-up game results, reads counts,
 * profiles and leaderboards, refreshes boards and holograms, resolves placeholders and reads or
 * writes per-player settings. Every subcommand first requires the plugin's stats service to be the
 * SQL implementation; otherwise only its class name is printed. Asynchronous service calls become
 * blocking reads through await, which waits up to three seconds on the calling thread and prints
 * the failure instead of the result when the future fails or times out. Players are resolved by
 * name through offline, which prefers an exact online match.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.integration.IntegrationModule;
import com.jaldevik.ecos.integration.Integrations;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ParticipantResult;
import com.jaldevik.ecos.stats.BoardEntry;
import com.jaldevik.ecos.stats.Leaderboards;
import com.jaldevik.ecos.stats.PlayerProfile;
import com.jaldevik.ecos.stats.PlayerStats;
import com.jaldevik.ecos.stats.SqlStatsService;
import com.jaldevik.ecos.stats.Times;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /ecos dev stats} — the A10 harness. Submits a {@link GameResult} by hand so the ranking and
 * the leaderboards can be exercised, and reads back the stored counts, profiles, boards and settings.
 */
public final class StatsDev implements DevCommand {

    private final EcosPlugin plugin;

    public StatsDev(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String module() {
        return "stats";
    }

    @Override
    public String owner() {
        return "A10";
    }

    @Override
    public List<String> usage() {
        return List.of(
                "stats info",
                "stats db",
                "stats fake <player> [arena] [mode] [won] [millis] [players]",
                "stats profile [player]",
                "stats top <board>",
                "stats refresh",
                "stats papi <placeholder> [player]",
                "stats setting <player> <key> [value]");
    }

    @Override
    public void run(CommandSender sender, String[] args) {
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        // Any other implementation, or none, yields null here and ends the command after the class
        // report, so the cases below can use calls specific to the SQL service.
        SqlStatsService stats = plugin.stats() instanceof SqlStatsService impl ? impl : null;
        if (stats == null) {
            DevCommands.out(sender, "module", module(), "impl",
                    plugin.stats() == null ? "null" : plugin.stats().getClass().getName());
            return;
        }
        switch (sub) {
            case "db" -> await(sender, stats.counts(), counts -> {
                // The counts map is flattened into alternating key and value arguments after the
                // "stats db" prefix, in the map's iteration order.
                List<Object> out = new ArrayList<>(List.of("stats", "db"));
                for (Map.Entry<?, ?> entry : counts.entrySet()) {
                    out.add(entry.getKey());
                    out.add(entry.getValue());
                }
                DevCommands.out(sender, out.toArray());
            });
            case "fake" -> fake(sender, stats, args);
            case "profile" -> profile(sender, stats, args);
            case "top" -> {
                // With no board named the wins board is shown. Names starting with "time:" or
                // "mode:" are passed as raw keys; any other name is first mapped through
                // Leaderboards.boardKey.
                String board = args.length > 1 ? args[1] : "wins";
                if (!board.startsWith("time:") && !board.startsWith("mode:")) {
                    board = Leaderboards.boardKey(board);
                }
                // Copied into a second variable because board is reassigned and so cannot be
                // captured by the lambda.
                String key = board;
                // Asks for at most ten entries; ranks count from 1 in the returned order, and time
                // boards show values formatted as record times instead of the raw number.
                await(sender, stats.board(key, 10), entries -> {
                    DevCommands.out(sender, "stats", "top", "board", String.valueOf(key), "size", entries.size());
                    int rank = 1;
                    for (BoardEntry entry : entries) {
                        DevCommands.out(sender, "rank", rank++, "player", entry.name(),
                                "value", Leaderboards.isTime(key) ? Times.record(entry.value()) : entry.value());
                    }
                });
            }
            case "refresh" -> {
                // The board refresh is awaited first so the hologram refresh and the board count
                // that follow come after it; a failure or timeout is printed, but the report still
                // follows.
                await(sender, stats.boards().refresh(), v -> { });
                Integrations integrations = IntegrationModule.of(plugin);
                if (integrations != null) {
                    integrations.holograms().refresh();
                }
                DevCommands.out(sender,
                        "stats", "refresh",
                        "boards", stats.boards().wanted().size(),
                        "holograms", integrations == null ? 0 : integrations.holograms().all().size());
            }
            case "papi" -> {
                if (args.length < 2) {
                    sender.sendMessage("Usage: /ecos dev stats papi <placeholder> [player]");
                    return;
                }
                Integrations integrations = IntegrationModule.of(plugin);
                // An explicit player name wins; otherwise the sender is used if it is a player,
                // and from the console the target stays null.
                OfflinePlayer target = args.length > 2 ? offline(args[2])
                        : sender instanceof Player player ? player : null;
                if (integrations != null) {
                    // Resolve once so the value gets requested, then wait for the boards and the
                    // database queue before resolving again for the report.
                    integrations.placeholders().resolve(target, args[1]);
                    await(sender, stats.boards().refresh(), v -> { });
                    await(sender, stats.db().submit("dev wait", c -> null), v -> { });
                }
                // Without integrations the value stays null and prints as "(unknown)".
                String value = integrations == null ? null : integrations.placeholders().resolve(target, args[1]);
                DevCommands.out(sender,
                        "placeholder", "ecos_" + args[1],
                        "value", value == null ? "(unknown)" : value,
                        "papi", integrations != null && integrations.papiRegistered());
            }
            case "setting" -> {
                if (args.length < 3) {
                    sender.sendMessage("Usage: /ecos dev stats setting <player> <key> [value]");
                    return;
                }
                // Bukkit's getOfflinePlayer returns an object even for names that never joined, so
                // any name yields a UUID to key the setting.
                OfflinePlayer player = offline(args[1]);
                if (args.length > 3) {
                    // A value of "-" is passed as null; with only three arguments nothing is
                    // written and the current value, or "(default)", is printed.
                    plugin.settings().set(player.getUniqueId(), args[2], args[3].equals("-") ? null : args[3]);
                }
                DevCommands.out(sender, "setting", args[2], "player", args[1],
                        "value", plugin.settings().get(player.getUniqueId(), args[2], "(default)"));
            }
            default -> {
                Integrations integrations = IntegrationModule.of(plugin);
                DevCommands.out(sender,
                        "module", module(),
                        "owner", owner(),
                        "impl", stats.getClass().getName(),
                        "storage", stats.storageType(),
                        "schema", stats.schemaVersion(),
                        "open", stats.db().isOpen(),
                        "available", stats.db().available(),
                        "problem", String.valueOf(stats.db().problem()),
                        "queued", stats.db().queued(),
                        "profiles", stats.cachedProfiles(),
                        "offline_profiles", stats.cachedOffline(),
                        "settings", stats.settingsStore().cached(),
                        "boards", stats.boards().wanted().size(),
                        "papi", integrations != null && integrations.papiRegistered(),
                        "holograms", integrations == null ? 0 : integrations.holograms().all().size(),
                        "hologram_entities", integrations == null ? 0 : integrations.holograms().spawnedCount(),
                        "file", stats.db().file().getName());
            }
        }
    }

    /**
     * Builds one participant for the named player plus generated ones, saves them as a single
     * result, then waits for a no-op database job submitted after the save before printing the
     * report.
     */
    private void fake(CommandSender sender, SqlStatsService stats, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /ecos dev stats fake <player> [arena] [mode] [won] [millis] [players]");
            return;
        }
        OfflinePlayer player = offline(args[1]);
        String name = player.getName() == null ? args[1] : player.getName();
        String arena = args.length > 2 ? args[2] : "devroom";
        String mode = args.length > 3 ? args[3].toLowerCase(Locale.ROOT) : "heist";
        // Boolean.parseBoolean treats any text other than "true", ignoring case, as false, so
        // "yes" records a loss.
        boolean won = args.length > 4 ? Boolean.parseBoolean(args[4]) : true;
        // Text that does not parse as a number falls back to 90000 millis.
        long millis = args.length > 5 ? parseLong(args[5], 90000) : 90000;
        // The player count is clamped to 1..8: "20" gives 8, "0" gives 1, and text that does not
        // parse gives 1.
        int players = args.length > 6 ? (int) Math.max(1, Math.min(8, parseLong(args[6], 1))) : 1;

        List<ParticipantResult> participants = new ArrayList<>();
        // The remaining figures are constants that vary only with won and, for one field, with the
        // war mode.
        participants.add(new ParticipantResult(player.getUniqueId(), name, won,
                won ? 2 : 0, millis, 3, 1, mode.equals("war") ? 2 : 0, won ? 10 : 2));
        // Generated participants are named EcoFake1 upward, each with a time 1000 ms longer than
        // the one before, so 91000 and 92000 with the default time.
        for (int i = 1; i < players; i++) {
            String fake = "EcoFake" + i;
            // The same UUID an offline-mode server derives for this name.
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + fake).getBytes(StandardCharsets.UTF_8));
            participants.add(new ParticipantResult(uuid, fake, won, won ? 1 : 0,
                    millis + i * 1000L, 2, 0, 0, won ? 5 : 1));
        }
        // A won war result passes "red" where every other result passes null; the last argument
        // grows by three per participant.
        stats.saveResult(new GameResult(arena, mode, false, participants,
                mode.equals("war") && won ? "red" : null, 4, millis, players * 3));
        await(sender, stats.db().submit("dev wait", c -> null), v -> { });
        DevCommands.out(sender,
                "stats", "fake", "player", name, "uuid", player.getUniqueId(),
                "arena", arena, "mode", mode, "won", won, "millis", millis, "players", players);
    }

    private void profile(CommandSender sender, SqlStatsService stats, String[] args) {
        OfflinePlayer player = args.length > 1 ? offline(args[1])
                : sender instanceof Player self ? self : null;
        if (player == null) {
            sender.sendMessage("Usage: /ecos dev stats profile <player>");
            return;
        }
        // A profile already in the service's cache is printed as cached without a database read;
        // otherwise it is loaded and printed once the load completes within the three-second wait.
        PlayerProfile cached = stats.cached(player.getUniqueId());
        // Falls back to the typed name when the server knows no name for the player.
        String name = player.getName() == null ? args[1] : player.getName();
        if (cached != null) {
            print(sender, cached, true);
            return;
        }
        await(sender, stats.loadProfile(player.getUniqueId(), name), loaded -> print(sender, loaded, false));
    }

    private static void print(CommandSender sender, PlayerProfile profile, boolean cached) {
        PlayerStats stats = profile.stats();
        DevCommands.out(sender,
                "stats", "profile",
                "player", stats.name(),
                "cached", cached,
                "games", stats.games(),
                "wins", stats.wins(),
                "points", stats.points(),
                "rounds", stats.rounds(),
                "echoes", stats.echoesCreated(),
                "echo_kills", stats.echoKills(),
                "paradoxes", stats.paradoxes(),
                "play_seconds", stats.playSeconds(),
                "max_echoes", profile.maxEchoes(),
                "heist_wins", profile.mode("heist").wins(),
                "heist_streak", profile.mode("heist").streak(),
                "war_wins", profile.mode("war").wins(),
                "bests", profile.bests().size());
        // Each stored best time then gets its own line, both formatted and in raw milliseconds.
        for (Map.Entry<String, Long> best : profile.bests().entrySet()) {
            DevCommands.out(sender, "best", best.getKey(),
                    "time", Times.record(best.getValue()), "millis", best.getValue());
        }
    }

    /**
     * Blocks the calling thread for up to three seconds, and the consumer runs only on success. An
     * interrupt restores the interrupt flag and prints nothing, while a failed or timed-out future
     * prints its exception.
     */
    private static <T> void await(CommandSender sender, CompletableFuture<T> future, Consumer<T> then) {
        try {
            then.accept(future.get(3, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            DevCommands.out(sender, "stats", "error", "error", String.valueOf(e));
        }
    }

    private static OfflinePlayer offline(String name) {
        // An online player with exactly this name is preferred; otherwise Bukkit resolves the name
        // as an offline player.
        Player online = Bukkit.getPlayerExact(name);
        return online != null ? online : Bukkit.getOfflinePlayer(name);
    }

    /**
     * Returns the fallback for any text Long.parseLong rejects, the empty string among them.
     */
    private static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Suggests subcommands for the first argument and common board names after "top"; every
        // other position gets an empty list.
        if (args.length == 1) {
            return List.of("info", "db", "fake", "profile", "top", "refresh", "papi", "setting");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("top")) {
            return List.of("wins", "points", "echo_kills", "heist", "war");
        }
        return List.of();
    }
}
