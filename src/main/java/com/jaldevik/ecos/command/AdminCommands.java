/*
 * Builds the game-master subcommands for /ecos as small records that implement SubCommand, and
 * list returns them together. Start, stop and skip share one record whose name picks the games()
 * call, while kick, debug, admin and sign each get their own record. Commands that act on a game
 * find the arena through arenaOf and check that a game runs there before acting. Tab completion
 * draws on running games, current participants, known languages or configured arenas.
 */
package com.jaldevik.ecos.command;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.LeaveReason;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.EchoStatus;
import com.jaldevik.ecos.ui.GameInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Game-master commands under {@code /ecos}: start, stop, skip, kick, debug, admin, sign. */
public final class AdminCommands {

    private AdminCommands() {
    }

    /**
     * GameCmd overrides no name() method: its record component name supplies the SubCommand name.
     * So the same value is both the subcommand name and the switch key in execute.
     */
    public static List<SubCommand> list(EcosPlugin plugin) {
        return List.of(
                new GameCmd(plugin, "start"), new GameCmd(plugin, "stop"), new GameCmd(plugin, "skip"),
                new Kick(plugin), new Debug(plugin), new Admin(plugin), new SignCmd(plugin));
    }

    /** Arena id: the first argument, else the arena the sender currently plays in. */
    static String arenaOf(EcosPlugin plugin, CommandSender sender, String[] args) {
        // An explicit argument always wins and is lowercased with Locale.ROOT, so "/ecos stop
        // Docks" resolves to "docks" whatever the server locale. Null means no argument and no
        // current game; callers treat it as a usage error, except Debug, which then shows the
        // server-wide view.
        if (args.length > 0) {
            return args[0].toLowerCase(Locale.ROOT);
        }
        // Only a player can be in a game, so the console and other non-player senders always get
        // null when they give no argument.
        if (sender instanceof Player player) {
            Game game = plugin.games().gameOf(player);
            if (game != null) {
                return game.arenaId();
            }
        }
        return null;
    }

    /**
     * Lists the arena id of every game that games() returns, in its order. Completion uses it, so
     * arenas without a running game are never suggested.
     */
    static List<String> runningArenas(EcosPlugin plugin) {
        List<String> ids = new ArrayList<>();
        for (Game game : plugin.games().games()) {
            ids.add(game.arenaId());
        }
        return ids;
    }

    private record GameCmd(EcosPlugin plugin, String name) implements SubCommand {

        @Override
        public String permission() {
            return "ecos.admin.game";
        }

        @Override
        public String usage() {
            return name + " [arena]";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            String arenaId = arenaOf(plugin, sender, args);
            // Also reached by the console when it gives no arena, since arenaOf cannot fall back
            // to a current game for it.
            if (arenaId == null) {
                plugin.msg().send(sender, "command.usage", "usage", "/ecos " + usage());
                return;
            }
            // Checks for a game before the switch, so none of the three games() calls runs for an
            // idle arena.
            if (plugin.games().gameOf(arenaId) == null) {
                plugin.msg().send(sender, "command.game.no-game", "arena", arenaId);
                return;
            }
            // Any name other than "start" or "stop" falls to skipRound, so the "skip" instance
            // relies on the default branch.
            switch (name) {
                case "start" -> plugin.games().forceStart(arenaId);
                case "stop" -> plugin.games().stop(arenaId);
                default -> plugin.games().skipRound(arenaId);
            }
            // The reply key is built from the name, for example "command.game.stop". It is sent
            // after the call whatever that call did.
            plugin.msg().send(sender, "command.game." + name, "arena", arenaId);
        }

        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            return args.length == 1 ? runningArenas(plugin) : List.of();
        }
    }

    private record Kick(EcosPlugin plugin) implements SubCommand {

        @Override
        public String name() {
            return "kick";
        }

        @Override
        public String permission() {
            return "ecos.admin.game";
        }

        @Override
        public String usage() {
            return "kick <player>";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            if (args.length == 0) {
                plugin.msg().send(sender, "command.usage", "usage", "/ecos " + usage());
                return;
            }
            // Only an online player found by full name can be kicked. A partial name gets the
            // offline reply.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                plugin.msg().send(sender, "command.player-offline", "player", args[0]);
                return;
            }
            // leave is only called for a player who is in a game. Anyone else gets a reply and
            // nothing changes.
            if (plugin.games().gameOf(target) == null) {
                plugin.msg().send(sender, "command.game.player-not-in-game", "player", target.getName());
                return;
            }
            // The player is removed with the KICK reason first, and only then are the sender and
            // the target told.
            plugin.games().leave(target, LeaveReason.KICK);
            plugin.msg().send(sender, "command.game.kicked", "player", target.getName());
            plugin.msg().send(target, "command.game.you-were-kicked");
        }

        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            if (args.length != 1) {
                return List.of();
            }
            // Names come from the participants of every running game, skipping those whose
            // player() is null. They are not deduplicated.
            List<String> names = new ArrayList<>();
            for (Game game : plugin.games().games()) {
                for (Participant participant : game.participants()) {
                    if (participant.player() != null) {
                        names.add(participant.name());
                    }
                }
            }
            return names;
        }
    }

    private record Debug(EcosPlugin plugin) implements SubCommand {

        @Override
        public String name() {
            return "debug";
        }

        @Override
        public String permission() {
            return "ecos.admin.game";
        }

        @Override
        public String usage() {
            return "debug [arena]";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // Without a ticker the average is 0. Formatting with Locale.ROOT and two decimals
            // always uses a dot, so 1.234 shows as "1.23".
            double averageMs = plugin.ticker() == null ? 0 : plugin.ticker().averageMillis();
            // If no arena can be resolved, the sender gets a server summary plus one line per
            // running game. A named arena without a game gets the no-game reply instead.
            String arenaId = arenaOf(plugin, sender, args);
            if (arenaId == null) {
                plugin.msg().sendRaw(sender, "command.debug.server",
                        "games", plugin.games().games().size(),
                        "ms", String.format(Locale.ROOT, "%.2f", averageMs),
                        "players", Bukkit.getOnlinePlayers().size());
                for (Game game : plugin.games().games()) {
                    plugin.msg().sendRaw(sender, "command.debug.game-line",
                            "arena", game.arenaId(), "mode", game.modeId(), "state", game.stateName(),
                            "round", game.round(), "rounds", game.rounds(), "players", GameInfo.players(game));
                }
                return;
            }
            Game game = plugin.games().gameOf(arenaId);
            if (game == null) {
                plugin.msg().send(sender, "command.game.no-game", "arena", arenaId);
                return;
            }
            // EnumMap keeps the counts in the enum's declaration order. merge adds 1 per echo, so
            // three echoes, two of one status and one of another, give counts 2 and 1.
            Map<EchoStatus, Integer> statuses = new EnumMap<>(EchoStatus.class);
            for (Echo echo : game.echoes().echoes()) {
                statuses.merge(echo.status(), 1, Integer::sum);
            }
            // Sums memory over every recording of every participant. It is reported in whole KiB
            // by integer division, so 5000 bytes shows as 4.
            long memoryBytes = 0;
            int recordings = 0;
            for (Participant participant : game.participants()) {
                for (Recording recording : participant.recordings().values()) {
                    memoryBytes += recording.memoryBytes();
                    recordings++;
                }
            }
            // The journal count is 0 when there is no runtime and -1 when reading it throws. A
            // failure there still lets the rest of the report go out.
            int journal = 0;
            try {
                journal = game.runtime() == null ? 0 : game.runtime().journal().size();
            } catch (RuntimeException ignored) {
                journal = -1;
            }
            // Only statuses held by at least one echo appear, as "name count" pairs. With no
            // echoes the text is "-".
            List<String> statusText = new ArrayList<>();
            for (Map.Entry<EchoStatus, Integer> entry : statuses.entrySet()) {
                statusText.add(entry.getKey().name().toLowerCase(Locale.ROOT) + " " + entry.getValue());
            }
            plugin.msg().sendRaw(sender, "command.debug.game",
                    "arena", arenaId, "mode", game.modeId(), "state", game.stateName(),
                    "round", game.round(), "rounds", game.rounds(),
                    "tick", game.roundTick(), "ticks", game.roundTicks(),
                    "players", GameInfo.players(game),
                    "echoes", game.echoes().echoes().size(),
                    "statuses", statusText.isEmpty() ? "-" : String.join(", ", statusText),
                    "recordings", recordings,
                    "memory", memoryBytes / 1024,
                    "journal", journal,
                    "ms", String.format(Locale.ROOT, "%.2f", averageMs),
                    "test", game.test());
        }

        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            return args.length == 1 ? runningArenas(plugin) : List.of();
        }
    }

    private record Admin(EcosPlugin plugin) implements SubCommand {

        @Override
        public String name() {
            return "admin";
        }

        @Override
        public String permission() {
            return "ecos.admin";
        }

        @Override
        public String usage() {
            return "admin [language <code>]";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // The UI may be null. Each branch below checks it before use.
            var ui = PlayerCommands.ui(plugin);
            // "language" and "idioma" are both accepted, in any case, but only with a code after
            // them. Shorter input falls through to the welcome or help path.
            if (args.length >= 2 && (args[0].equalsIgnoreCase("language") || args[0].equalsIgnoreCase("idioma"))) {
                String code = args[1].toLowerCase(Locale.ROOT);
                // The code must look like two or three letters, optionally followed by "_" or "-"
                // and 2 to 8 letters or digits, such as "en" or "pt_br". It must also be one of
                // the loaded languages. Failing either check lists the available ones.
                if (!code.matches("[a-z]{2,3}([_-][a-z0-9]{2,8})?")
                        || !plugin.msg().languages().contains(code)) {
                    plugin.msg().send(sender, "command.admin.unknown-language",
                            "code", code, "languages", String.join(", ", plugin.msg().languages()));
                    return;
                }
                // A missing UI and a false result from setServerLanguage give the same failure
                // reply.
                if (ui == null || !ui.setServerLanguage(code)) {
                    plugin.msg().send(sender, "command.admin.language-failed");
                    return;
                }
                plugin.msg().send(sender, "command.admin.language-set", "code", code);
                return;
            }
            // A player with a UI gets the welcome screen. Otherwise the router's "help" subcommand
            // runs with "admin" as its argument, which relies on "help" being registered.
            if (sender instanceof Player player && ui != null) {
                ui.sendWelcome(player);
            } else {
                plugin.command().find("help").execute(sender, label, new String[] {"admin"});
            }
        }

        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            // Completion offers only "language", not "idioma", and then the loaded language codes.
            if (args.length == 1) {
                return List.of("language");
            }
            if (args.length == 2) {
                return new ArrayList<>(plugin.msg().languages());
            }
            return List.of();
        }
    }

    private record SignCmd(EcosPlugin plugin) implements SubCommand {

        @Override
        public String name() {
            return "sign";
        }

        @Override
        public List<String> aliases() {
            return List.of("cartel");
        }

        @Override
        public String permission() {
            return "ecos.sign.create";
        }

        /**
         * Because this is player-only, the router rejects non-players before execute runs, which
         * keeps the Player cast below valid.
         */
        @Override
        public boolean playerOnly() {
            return true;
        }

        @Override
        public String usage() {
            return "sign [arena|heist|war|menu]";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // Without a UI the command does nothing and the sender gets no reply. With no argument
            // the sign type is "menu".
            var ui = PlayerCommands.ui(plugin);
            if (ui != null) {
                ui.signLookedAt((Player) sender, args.length > 0 ? args[0] : "menu");
            }
        }

        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            if (args.length != 1) {
                return List.of();
            }
            // Completion offers the fixed menu, heist and war options followed by the id of every
            // configured arena.
            List<String> options = new ArrayList<>(List.of("menu", "heist", "war"));
            for (Arena arena : plugin.arenas().all()) {
                options.add(arena.id());
            }
            return options;
        }
    }
}
