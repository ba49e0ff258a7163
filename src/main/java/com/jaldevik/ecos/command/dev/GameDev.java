/*
 * Answers /ecos dev game with ECOSDEV lines about running games and drives them for testing. It
 * lists and inspects games, forces round changes and starts test games. It also joins, leaves,
 * readies, spectates or replays on behalf of a named player. run chooses an operation from the
 * first argument and defaults to info; arena-scoped operations resolve their game through the game
 * helper, and player-scoped ones use an exact online player name. Several operations use extras
 * only GameManagerImpl or GameImpl offer and fall back to placeholder values or an error line for
 * other implementations. Early returns leave run, so a failed lookup prints only its error line.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameImpl;
import com.jaldevik.ecos.game.GameManagerImpl;
import com.jaldevik.ecos.game.LeaveReason;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.record.Recording;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /ecos dev game ...} — running games, players and test games. */
public final class GameDev implements DevCommand {

    private final EcosPlugin plugin;

    public GameDev(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public String module() { return "game"; }
    @Override public String owner() { return "A7"; }

    @Override
    public List<String> usage() {
        return List.of("game info | list",
                "game state [arena] | players [arena]",
                "game skip [arena] | start [arena] | stop [arena]",
                "game test <arena> [rounds] [mode] [player]",
                "game join <player> <arena|mode> | leave <player>",
                "game ready <player> | cut <player> | replay <player> | spectate <player> <arena|player> | retry [arena]");
    }

    @Override
    public void run(CommandSender sender, String[] args) {
        String op = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        // Null when the manager is another implementation; join then reports queue 0, and ready,
        // cut, replay and spectate refuse.
        GameManagerImpl manager = plugin.games() instanceof GameManagerImpl impl ? impl : null;
        switch (op) {
            // Tick timings print with three decimals in Locale.ROOT, so the decimal mark is always
            // a dot whatever the server locale.
            case "info" -> DevCommands.out(sender, "module", module(), "owner", owner(),
                    "impl", plugin.games() == null ? "null" : plugin.games().getClass().getName(),
                    "games", plugin.games().games().size(),
                    "ms_avg", String.format(Locale.ROOT, "%.3f", plugin.ticker().averageMillis()),
                    "ms_max", String.format(Locale.ROOT, "%.3f", plugin.ticker().maxMillis()));
            case "list" -> {
                for (Game game : plugin.games().games()) {
                    // round prints as current/total, for example 2/5.
                    DevCommands.out(sender, "game", game.arena().id(), "mode", game.modeId(),
                            "state", game.state(), "round", game.round() + "/" + game.rounds(),
                            "players", game.participants().size());
                }
                DevCommands.out(sender, "games", plugin.games().games().size());
            }
            case "state" -> {
                // The optional second argument names the game; see game for the fallbacks.
                Game game = game(sender, args, 1);
                if (game == null) { DevCommands.out(sender, "state", "NONE"); return; }
                state(sender, game);
            }
            case "players" -> {
                Game game = game(sender, args, 1);
                if (game == null) { DevCommands.out(sender, "players", 0, "error", "no-game"); return; }
                for (Participant participant : game.participants()) {
                    Player player = participant.player();
                    DevCommands.out(sender, "player", participant.name(), "state", participant.state(),
                            "team", participant.team() == null ? "-" : participant.team(),
                            "online", player != null,
                            "health", player == null ? "-"
                                    : String.format(Locale.ROOT, "%.1f", player.getHealth()));
                }
                DevCommands.out(sender, "players", game.participants().size());
            }
            // All four resolve the game the same way and act on it by its arena id.
            case "skip", "start", "stop", "retry" -> {
                Game game = game(sender, args, 1);
                if (game == null) { DevCommands.out(sender, op, "no-game"); return; }
                String arenaId = game.arena().id();
                switch (op) {
                    case "skip" -> plugin.games().skipRound(arenaId);
                    case "start" -> plugin.games().forceStart(arenaId);
                    case "stop" -> plugin.games().stop(arenaId);
                    // retry prints its result only when the game is a GameImpl; any other game
                    // reports false.
                    default -> DevCommands.out(sender, "retry",
                            game instanceof GameImpl impl && impl.retryRound());
                }
                // The state is read after the action, so it shows what skip, start, stop or retry
                // left behind.
                DevCommands.out(sender, op, arenaId, "state", game.state());
            }
            case "test" -> {
                if (args.length < 2) { sender.sendMessage("/ecos dev game test <arena> [rounds] [mode] [player]"); return; }
                Arena arena = plugin.arenas().get(args[1]);
                // A missing or unparsable round count becomes 0 through parse.
                int rounds = args.length > 2 ? parse(args[2]) : 0;
                // A dash skips the mode so a player can still be named, as in test a1 3 - Name.
                String mode = args.length > 3 && !args[3].equals("-") ? args[3] : null;
                // Without a player argument the sender is the test player, which a console cannot
                // be.
                Player player = args.length > 4 ? Bukkit.getPlayerExact(args[4])
                        : sender instanceof Player self ? self : null;
                if (arena == null || player == null) {
                    DevCommands.out(sender, "test", args[1], "error",
                            arena == null ? "unknown-arena" : "no-player");
                    return;
                }
                // startTest may return null, reported as ok=false with rounds=0.
                Game game = plugin.games().startTest(player, arena, mode, rounds);
                DevCommands.out(sender, "test", arena.id(), "ok", game != null, "rounds",
                        game == null ? 0 : game.rounds());
            }
            case "join" -> {
                // getPlayerExact matches only the full name of an online player.
                Player player = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                if (player == null || args.length < 3) {
                    DevCommands.out(sender, "join", "error", "usage: game join <player> <arena|mode>");
                    return;
                }
                boolean ok = plugin.games().join(player, args[2]);
                // The arena comes from gameOf after the join, with a dash when the player is in no
                // game.
                Game game = plugin.games().gameOf(player);
                DevCommands.out(sender, "join", player.getName(), "ok", ok,
                        "arena", game == null ? "-" : game.arena().id(),
                        "queue", manager == null ? 0 : manager.queuePosition(player.getUniqueId()));
            }
            case "leave" -> {
                Player player = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                if (player == null) { DevCommands.out(sender, "leave", "error", "no-player"); return; }
                plugin.games().leave(player, LeaveReason.COMMAND);
                // in_game is read after leave, showing whether the player is still in a game.
                DevCommands.out(sender, "leave", player.getName(), "in_game", plugin.games().gameOf(player) != null);
            }
            case "ready", "cut", "replay" -> {
                Player player = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                if (player == null || manager == null) {
                    DevCommands.out(sender, op, "error", "no-player");
                    return;
                }
                // The chosen manager call's result is printed as result; ready passes null as its
                // second argument.
                Boolean result = switch (op) {
                    case "ready" -> manager.ready(player, null);
                    case "cut" -> manager.cut(player);
                    default -> manager.watchReplay(player);
                };
                DevCommands.out(sender, op, player.getName(), "result", result);
            }
            case "spectate" -> {
                Player player = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                if (player == null || manager == null || args.length < 3) {
                    DevCommands.out(sender, "spectate", "error", "usage: game spectate <player> <arena|player>");
                    return;
                }
                DevCommands.out(sender, "spectate", player.getName(), "ok", manager.spectate(player, args[2]));
            }
            // Unknown operations print the usage lines joined by | under a /ecos dev prefix.
            default -> sender.sendMessage("/ecos dev " + String.join(" | ", usage()));
        }
    }

    /**
     * Prints one line of game state, then one line per participant and, for a GameImpl, one per
     * spectator.
     */
    private void state(CommandSender sender, Game game) {
        GameImpl impl = game instanceof GameImpl g ? g : null;
        long bytes = 0;
        // Memory of all active recordings is summed and shown in whole kilobytes, so 1500 bytes
        // prints rec_kb=1.
        for (Recording recording : game.activeRecordings()) bytes += recording.memoryBytes();
        // Values only a GameImpl provides print -1, or 0 for ready, on other games; players counts
        // connected players for a GameImpl and all participants otherwise; journal is 0 when the
        // runtime or its journal is null.
        DevCommands.out(sender, "arena", game.arena().id(), "mode", game.modeId(), "state", game.state(),
                "round", game.round(), "rounds", game.rounds(),
                "tick", game.roundTick(), "ticks", game.roundTicks(),
                "left", impl == null ? -1 : impl.stateTicksLeft(),
                "test", game.test(),
                "players", impl == null ? game.participants().size() : impl.connectedCount(),
                "min", impl == null ? -1 : impl.minPlayers(),
                "max", impl == null ? -1 : impl.maxPlayers(),
                "ready", impl == null ? 0 : impl.readyCount(),
                "echoes", game.echoes().echoes().size(),
                "kept", game.activeRecordings().size(), "rec_kb", bytes / 1024,
                "journal", game.runtime() == null || game.runtime().journal() == null
                        ? 0 : game.runtime().journal().size());
        for (Participant participant : game.participants()) {
            DevCommands.out(sender, "player", participant.name(), "pstate", participant.state(),
                    "team", participant.team() == null ? "-" : participant.team(),
                    "spawn", participant.spawnIndex(), "online", participant.player() != null,
                    "recordings", participant.recordings().size());
        }
        if (impl != null) {
            for (Participant spectator : impl.spectators()) {
                DevCommands.out(sender, "spectator", spectator.name(), "pstate", spectator.state());
            }
        }
    }

    /**
     * Resolves the target game in order: the argument looked up by gameOf, then the game of an
     * online player with that name, then the sender's own game, then the only running game; with
     * two games and no argument, a console gets null.
     */
    private Game game(CommandSender sender, String[] args, int index) {
        if (args.length > index) {
            Game direct = plugin.games().gameOf(args[index]);
            if (direct != null) return direct;
            Player player = Bukkit.getPlayerExact(args[index]);
            // Once an argument is given, no later fallback is tried.
            return player == null ? null : plugin.games().gameOf(player);
        }
        if (sender instanceof Player self && plugin.games().gameOf(self) != null) {
            return plugin.games().gameOf(self);
        }
        List<Game> games = new ArrayList<>(plugin.games().games());
        // Copied into a list so the single game can be taken by index.
        return games.size() == 1 ? games.get(0) : null;
    }

    /**
     * Any non-number becomes 0 instead of an error.
     */
    private static int parse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) return List.of("info", "list", "state", "players", "skip", "start", "stop",
                "retry", "test", "join", "leave", "ready", "cut", "replay", "spectate");
        // Only these operations take an arena as their second word; player-based operations get no
        // suggestions.
        if (args.length == 2 && List.of("state", "players", "skip", "start", "stop", "retry", "test")
                .contains(args[0])) {
            List<String> ids = new ArrayList<>();
            for (Arena arena : plugin.arenas().all()) ids.add(arena.id());
            return ids;
        }
        return List.of();
    }
}
