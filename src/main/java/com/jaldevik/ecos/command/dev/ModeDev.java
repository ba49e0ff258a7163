/*
 * Handles the developer subcommands under the mode module: each call to run picks a branch from
 * the first argument, calls into the mode registry, scoring helpers, kits, item factory, hints,
 * tutorial, rewards or sandbox, and prints the results as key/value pairs through DevCommands.out.
 * Most branches need the registry to be a ModeRegistryImpl, whose heist, war, items, hints,
 * rewards, tutorial and sandbox services they reach directly. Some branches return without a
 * message when it is not. Missing arguments and bad numbers end in the usage text rather than an
 * error, and tab completion offers the subcommand names and some fixed second-argument values.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mode.GameModeRules;
import com.jaldevik.ecos.mode.ModeRegistryImpl;
import com.jaldevik.ecos.mode.Times;
import com.jaldevik.ecos.mode.dev.ModeSandbox;
import com.jaldevik.ecos.mode.heist.HeistGame;
import com.jaldevik.ecos.mode.heist.HeistScoring;
import com.jaldevik.ecos.mode.kit.Kits;
import com.jaldevik.ecos.mode.tutorial.TutorialScript;
import com.jaldevik.ecos.mode.war.WarScoring;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /ecos dev mode ...} — modes platform: kits, redo item, hints,
 * scoring, tutorial, rewards, and the {@code mode sim} harness.
 */
public final class ModeDev implements DevCommand {

    /**
     * First-argument suggestions for tab completion, kept in the same order as the cases handled
     * by run.
     */
    private static final List<String> SUBS = List.of("info", "list", "stars", "war-round", "war-game",
            "kit", "item", "hint", "hint-once", "hint-reset", "tutorial-step", "tutorial-offer",
            "rewards", "sim");

    /**
     * Shared plugin handle used on every call to reach config, arenas, modes, messages, settings
     * and the platform adapter.
     */
    private final EcosPlugin plugin;

    public ModeDev(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String module() {
        return "mode";
    }

    @Override
    public String owner() {
        return "A8";
    }

    @Override
    public List<String> usage() {
        return List.of(
                "mode info",
                "mode list [arena]",
                "mode stars <seconds> <echoes> <starsSeconds> <starsEchoes>",
                "mode war-round <crownRed> <crownBlue> <aliveRed> <aliveBlue>",
                "mode war-game <pointsRed> <pointsBlue> <echoKillsRed> <echoKillsBlue>",
                "mode kit <id> [team]",
                "mode item redo|loot|key",
                "mode hint <key> [player]",
                "mode hint-once <key> [player]",
                "mode hint-reset [player]",
                "mode tutorial-step <round> <tick> <inputsOn>",
                "mode tutorial-offer [player] [force]",
                "mode rewards <key> [player] [run]",
                "mode sim heist|war <arena> <player,player|me> [seconds] [test]",
                "mode sim stop|status",
                "mode sim state <player> <STATE>",
                "mode sim redo <player>");
    }

    /**
     * With no arguments the subcommand defaults to info, and it is lower-cased with the root
     * locale so matching does not depend on the server's language.
     */
    @Override
    public void run(CommandSender sender, String[] args) {
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        // rr is null whenever the registry is some other implementation. The hint, hint-reset,
        // tutorial-offer, rewards and sim branches then return with no output, and item replies
        // "Players only.".
        ModeRegistryImpl rr = plugin.modes() instanceof ModeRegistryImpl impl ? impl : null;
        try {
            switch (sub) {
                case "info" -> DevCommands.out(sender,
                        "module", module(),
                        "owner", owner(),
                        "impl", plugin.modes() == null ? "null" : plugin.modes().getClass().getName(),
                        "modes", ids(),
                        "heistGames", rr == null ? 0 : rr.heist().games(),
                        "warGames", rr == null ? 0 : rr.war().games());
                case "list" -> list(sender, args);
                case "stars" -> {
                    // Seconds from the command become milliseconds before scoring and clock
                    // formatting, so 42 becomes 42000.
                    long time = Long.parseLong(args[1]) * 1000L;
                    // The first argument true and the fourth and fifth command arguments go to
                    // HeistScoring.stars in the order written here. The star count then feeds
                    // points along with the configured complete bonus and per-star value, which
                    // default to 20 and 10.
                    int stars = HeistScoring.stars(true, time, Integer.parseInt(args[2]),
                            Integer.parseInt(args[4]), Integer.parseInt(args[3]));
                    int points = HeistScoring.points(true, stars, new HeistScoring.Points(
                            plugin.getConfig().getInt("modes.heist.points.complete", 20),
                            plugin.getConfig().getInt("modes.heist.points.per-star", 10)));
                    DevCommands.out(sender, "stars", stars, "points", points, "time", Times.clock(time));
                }
                case "war-round" -> {
                    // Both war branches build two red/blue maps from the four numbers, and a null
                    // winner is shown as a draw.
                    String winner = WarScoring.timeWinner(
                            teams(args[1], args[2]), teams(args[3], args[4]));
                    DevCommands.out(sender, "winner", winner == null ? "draw" : winner);
                }
                case "war-game" -> {
                    String winner = WarScoring.gameWinner(
                            teams(args[1], args[2]), teams(args[3], args[4]));
                    DevCommands.out(sender, "winner", winner == null ? "draw" : winner);
                }
                case "kit" -> kit(sender, args, rr);
                case "item" -> item(sender, args, rr);
                case "hint", "hint-once" -> {
                    Player who = target(sender, args, 2);
                    if (who == null || rr == null) {
                        return;
                    }
                    // Plain hint always shows the message and reports shown as true. hint-once
                    // reports whatever once returns, so the same key on the same player can report
                    // false on a later call.
                    boolean shown;
                    if (sub.equals("hint")) {
                        rr.hints().show(who, "hint." + args[1]);
                        shown = true;
                    } else {
                        shown = rr.hints().once(who, args[1]);
                    }
                    DevCommands.out(sender, "hint", args[1], "player", who.getName(),
                            "shown", shown, "text", plugin.msg().raw(who, "hint." + args[1]));
                }
                case "hint-reset" -> {
                    Player who = target(sender, args, 1);
                    if (who == null || rr == null) {
                        return;
                    }
                    // After resetting, the stored hints-seen setting is read back so the output
                    // shows what remains. An empty string is printed when nothing is stored.
                    rr.hints().resetSeen(who.getUniqueId());
                    DevCommands.out(sender, "hint-reset", who.getName(), "seen",
                            plugin.settings().get(who.getUniqueId(), "hints-seen", ""));
                }
                case "tutorial-step" -> {
                    // Round, tick and the inputs value go to the tutorial script with an empty set
                    // of already-done steps, so the result is the step chosen as if none had run
                    // yet.
                    TutorialScript.Step step = TutorialScript.next(Integer.parseInt(args[1]),
                            Integer.parseInt(args[2]), Integer.parseInt(args[3]), EnumSet.noneOf(TutorialScript.Step.class));
                    DevCommands.out(sender, "step", step == null ? "none" : step.key(),
                            "text", step == null ? "" : plugin.msg().raw(sender, "tutorial.step." + step.key()));
                }
                case "tutorial-offer" -> {
                    Player who = target(sender, args, 1);
                    if (who == null || rr == null) {
                        return;
                    }
                    // Only the literal word force in the third position, in any case, sets the
                    // force flag. Anything else there is ignored.
                    boolean force = args.length > 2 && args[2].equalsIgnoreCase("force");
                    boolean offered = rr.tutorial().offer(who, force);
                    DevCommands.out(sender, "offered", offered, "player", who.getName(),
                            "arena", rr.tutorial().arenaId());
                }
                case "rewards" -> rewards(sender, args, rr);
                case "sim" -> sim(sender, args, rr);
                default -> sender.sendMessage("Usage: /ecos dev " + String.join(" | ", usage()));
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            sender.sendMessage("Usage: /ecos dev " + String.join(" | ", usage()));
        }
    }

    /**
     * Joins the ids of all registered rules with commas, giving an empty string when there is no
     * registry.
     */
    private String ids() {
        List<String> out = new ArrayList<>();
        if (plugin.modes() != null) {
            for (GameModeRules rules : plugin.modes().all()) {
                out.add(rules.id());
            }
        }
        return String.join(",", out);
    }

    private void list(CommandSender sender, String[] args) {
        // The arena is looked up only when a name is given and arenas exist, and stays null
        // otherwise. The lookups below then receive a null arena.
        Arena arena = args.length > 1 && plugin.arenas() != null ? plugin.arenas().get(args[1]) : null;
        ModeRegistryImpl rr = plugin.modes() instanceof ModeRegistryImpl impl ? impl : null;
        // Reports a fixed set of three mode ids. An id with no registered rules prints only
        // enabled=false and skips the round and timing lookups.
        for (String id : List.of("heist", "war", "trial")) {
            if (plugin.modes().get(id) == null) {
                DevCommands.out(sender, "mode", id, "enabled", false);
                continue;
            }
            // Values passed to baseRounds and seconds are fallbacks: 6 rounds and 40 seconds for
            // heist, and 5 and 30 for the war lookups used by the other ids. Both report 0 when rr
            // is null.
            int rounds = rr == null ? 0 : id.equals("heist")
                    ? rr.heist().baseRounds(arena, 6) : rr.war().baseRounds(arena, 5);
            int secs = rr == null ? 0 : id.equals("heist")
                    ? rr.heist().seconds(arena, 40) : rr.war().seconds(arena, 30);
            DevCommands.out(sender, "mode", id, "enabled", true,
                    "arena", arena == null ? "-" : arena.id(),
                    "rounds", rounds, "seconds", secs,
                    "kit", Kits.resolve(arena, id),
                    "name", plugin.msg().raw(sender, "mode." + id));
        }
    }

    /**
     * A LinkedHashMap keeps red before blue, so anything iterating the map sees the teams in that
     * order. A non-numeric score throws NumberFormatException, which run catches.
     */
    private static Map<String, Integer> teams(String red, String blue) {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("red", Integer.parseInt(red));
        map.put("blue", Integer.parseInt(blue));
        return map;
    }

    /**
     * Gives a kit to the sending player, then lists every non-empty inventory slot as
     * MATERIALxAMOUNT so the result can be checked in chat.
     */
    private void kit(CommandSender sender, String[] args, ModeRegistryImpl rr) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return;
        }
        String id = args[1].toLowerCase(Locale.ROOT);
        // Unknown ids are rejected before anything is given, and the reply lists the valid ids.
        if (!Kits.IDS.contains(id)) {
            sender.sendMessage("Kits: " + String.join(", ", Kits.IDS));
            return;
        }
        // The team defaults to red. The arena is the one at the player's current location, and the
        // arrow count comes from modes.war.arrows, defaulting to 6.
        String team = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "red";
        int given = Kits.give(p, id, plugin.arenas() == null ? null : plugin.arenas().at(p.getLocation()),
                team, plugin.getConfig().getInt("modes.war.arrows", 6), rr == null ? null : rr.items());
        List<String> items = new ArrayList<>();
        for (ItemStack slot : p.getInventory().getContents()) {
            if (slot != null && !slot.getType().isAir()) {
                items.add(slot.getType().name() + "x" + slot.getAmount());
            }
        }
        // The chestplate is reported separately, as none when the slot is empty.
        ItemStack chest = p.getInventory().getChestplate();
        DevCommands.out(sender, "kit", id, "given", given,
                "items", String.join(",", items),
                "chestplate", chest == null ? "none" : chest.getType().name(),
                "name", plugin.msg().raw(p, "kit." + id));
    }

    /**
     * Builds one mode item, adds it to the player's inventory and prints how the item factory
     * reads it back through typeOf and keyOf. This checks that the item is tagged in a way those
     * readers recognise.
     */
    private void item(CommandSender sender, String[] args, ModeRegistryImpl rr) {
        if (!(sender instanceof Player p) || rr == null) {
            sender.sendMessage("Players only.");
            return;
        }
        ItemStack stack = switch (args[1].toLowerCase(Locale.ROOT)) {
            // A null stack from the default case covers unknown item names and triggers the item
            // list reply below.
            case "redo" -> rr.items().redo(p, 3);
            case "loot" -> rr.items().lootHelmet(p);
            // The key color is the optional third argument and defaults to red.
            case "key" -> rr.items().key(p, 1, args.length > 2 ? args[2] : "red");
            default -> null;
        };
        if (stack == null) {
            sender.sendMessage("Items: redo, loot, key [color]");
            return;
        }
        p.getInventory().addItem(stack);
        DevCommands.out(sender, "item", args[1], "material", stack.getType().name(),
                "type", String.valueOf(rr.items().typeOf(stack)), "key", rr.items().keyOf(stack),
                "name", PlainTextComponentSerializer.plainText().serialize(Objects.requireNonNullElse(
                        plugin.platform().displayName(stack.getItemMeta()), Component.empty())));
    }

    private void rewards(CommandSender sender, String[] args, ModeRegistryImpl rr) {
        if (rr == null) {
            return;
        }
        // The reward key is required. The player name defaults to the sender's name, and an
        // offline player gets a null UUID.
        String key = args[1];
        String name = args.length > 2 ? args[2] : sender.getName();
        Player player = Bukkit.getPlayerExact(name);
        // Fixed sample placeholders give the reward templates values to fill in during this
        // preview.
        Map<String, String> ctx = Map.of("arena", "dev", "mode", "heist", "stars", "3", "time", "0:42");
        List<String> commands = rr.rewards().commands(key, name,
                player == null ? null : player.getUniqueId(), ctx);
        // Commands are always expanded and listed, but they are only run when the fourth argument
        // is run. Otherwise ran stays 0.
        boolean run = args.length > 3 && args[3].equalsIgnoreCase("run");
        int ran = run ? rr.rewards().run(key, name, player == null ? null : player.getUniqueId(), ctx) : 0;
        DevCommands.out(sender, "reward", key, "commands", commands.size(),
                "ran", ran, "list", String.join(" | ", commands));
    }

    private void sim(CommandSender sender, String[] args, ModeRegistryImpl rr) {
        if (rr == null) {
            return;
        }
        // All sim actions go through the registry's single sandbox, so stop, status, state and
        // redo act on whatever the last start set up.
        ModeSandbox sandbox = rr.sandbox();
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "stop" -> {
                sandbox.stop("command");
                DevCommands.out(sender, "sim", "off");
            }
            case "status" -> DevCommands.out(sender, "status", sandbox.status());
            case "state" -> {
                Player player = Bukkit.getPlayerExact(args[2]);
                // The state name is upper-cased with the root locale before enum lookup. ok is
                // false when the player is offline or the sandbox's setState returns false.
                ParticipantState state = ParticipantState.valueOf(args[3].toUpperCase(Locale.ROOT));
                DevCommands.out(sender, "sim", "state", "player", args[2], "state", state,
                        "ok", player != null && sandbox.setState(player, state));
            }
            case "redo" -> {
                Player player = Bukkit.getPlayerExact(args[2]);
                // redo only proceeds for an online player the sandbox maps to a game. Otherwise it
                // reports ok=false and stops.
                Game game = player == null ? null : sandbox.gameOf(player);
                if (game == null) {
                    DevCommands.out(sender, "sim", "redo", "ok", false);
                    return;
                }
                Participant participant = game.participant(player.getUniqueId());
                // clickRedo runs twice in a row on the same participant. The reported requested
                // flag and retries left show the heist logic after both clicks.
                rr.heist().clickRedo(game, participant, player);
                rr.heist().clickRedo(game, participant, player);
                HeistGame heist = rr.heist().state(game);
                DevCommands.out(sender, "sim", "redo", "ok", true,
                        "requested", heist.logic.redoRequested(), "retriesLeft", heist.logic.retriesLeft());
            }
            case "heist", "war" -> {
                Arena arena = plugin.arenas() == null ? null : plugin.arenas().get(args[2]);
                List<Player> players = new ArrayList<>();
                // Player tokens are comma-separated. me resolves to the sender only when the
                // sender is a player, and names that are not online are silently dropped, so
                // players can count fewer than given.
                for (String token : args[3].split(",")) {
                    Player resolved = token.equalsIgnoreCase("me") && sender instanceof Player self
                            ? self : Bukkit.getPlayerExact(token);
                    if (resolved != null) {
                        players.add(resolved);
                    }
                }
                // Seconds default to 0 when omitted, and test must be the sixth argument. Sandbox
                // messages are logged with an ECOSDEV prefix, and a null return means the start
                // succeeded.
                String error = sandbox.start(action, arena, players,
                        args.length > 4 ? Integer.parseInt(args[4]) : 0,
                        args.length > 5 && args[5].equalsIgnoreCase("test"),
                        message -> plugin.getLogger().info("ECOSDEV " + message));
                DevCommands.out(sender, "sim", error == null ? "started" : "error",
                        "mode", action, "arena", args[2], "players", players.size(),
                        "reason", error == null ? "-" : error);
            }
            default -> sender.sendMessage("sim heist|war <arena> <players|me> [seconds] [test] | stop | status"
                    + " | state <player> <STATE> | redo <player>");
        }
    }

    /**
     * Resolves the player at the given argument index, falling back to the sender when that
     * argument is absent. It returns null after telling the sender why, either because the named
     * player is offline or because a non-player sender named nobody.
     */
    private Player target(CommandSender sender, String[] args, int index) {
        if (args.length > index) {
            Player found = Bukkit.getPlayerExact(args[index]);
            if (found == null) {
                sender.sendMessage("Player not online: " + args[index]);
            }
            return found;
        }
        if (sender instanceof Player self) {
            return self;
        }
        sender.sendMessage("Name a player.");
        return null;
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Only the first two argument positions get suggestions. The second depends on the
        // lower-cased first argument, and every later position gets an empty list.
        if (args.length == 1) {
            return SUBS;
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "kit" -> Kits.IDS;
                case "item" -> List.of("redo", "loot", "key");
                case "hint", "hint-once" -> List.of("first-echo", "plate", "door", "door-echo",
                        "paradox", "war-death", "mode-heist", "mode-war");
                case "rewards" -> List.of("heist-complete", "heist-three-stars", "heist-record", "war-win");
                case "sim" -> List.of("heist", "war", "stop", "status", "state", "redo");
                default -> List.of();
            };
        }
        return List.of();
    }
}
