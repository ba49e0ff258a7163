/*
 * Routes /ecos to SubCommand objects gathered from SubCommands.all when constructed. register
 * keeps every command in an ordered list and maps its lowercased name and aliases, keeping the
 * first on a clash. onCommand resolves the first argument, checks permission and then player-only,
 * passes the remaining arguments, and turns a RuntimeException into a log entry plus an error
 * reply. onTabComplete offers names at the first position and hands later positions to the
 * subcommand, filtering by prefix. The router also owns the ConfirmManager that others reach
 * through confirmations().
 */
package com.jaldevik.ecos.command;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.ui.UiFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * The {@code /ecos} router: subcommands are looked up by name or alias; an unknown
 * entry gets a "did you mean" suggestion.
 */
public final class EcosCommand implements TabExecutor {

    private final EcosPlugin plugin;
    /**
     * Keys are lowercased names and aliases. The map keeps registration order.
     */
    private final Map<String, SubCommand> byName = new LinkedHashMap<>();
    /**
     * Holds each registered command once, in order. Completion, suggestions and commands() read
     * it.
     */
    private final List<SubCommand> commands = new ArrayList<>();
    private final ConfirmManager confirmations;

    public EcosCommand(EcosPlugin plugin) {
        this.plugin = plugin;
        this.confirmations = new ConfirmManager(plugin);
        for (SubCommand command : SubCommands.all(plugin)) {
            register(command);
        }
    }

    private void register(SubCommand command) {
        commands.add(command);
        List<String> names = new ArrayList<>();
        names.add(command.name());
        names.addAll(command.aliases());
        for (String name : names) {
            String key = name.toLowerCase(Locale.ROOT);
            // putIfAbsent keeps the first owner of a name. The identity check skips the warning
            // when one command repeats its own name, for example an alias equal to the name.
            SubCommand previous = byName.putIfAbsent(key, command);
            if (previous != null && previous != command) {
                // Keep the first registration and warn about the collision.
                plugin.getLogger().warning("/ecos " + key + " is registered twice ("
                        + previous.getClass().getSimpleName() + " and "
                        + command.getClass().getSimpleName() + "); the first one is used.");
            }
        }
    }

    public ConfirmManager confirmations() {
        return confirmations;
    }

    public List<SubCommand> commands() {
        // Returns a copy, so callers cannot change the registered list.
        return List.copyOf(commands);
    }

    public SubCommand find(String name) {
        // Lookup ignores case and also matches aliases. A null name gives null.
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, players go to "menu" and others to "help". If "menu" is not
        // registered the next step falls back to "help", and if that is missing too the unknown
        // reply is sent.
        String subName = args.length == 0 ? (sender instanceof Player ? "menu" : "help") : args[0];
        SubCommand sub = find(subName);
        if (sub == null && args.length == 0) {
            sub = find("help");
        }
        if (sub == null) {
            plugin.msg().send(sender, "command.unknown",
                    "sub", subName, "suggestion", suggest(sender, subName));
            return true;
        }
        // Permission is checked before player-only, so a console without permission gets the
        // permission reply.
        if (!sub.allowed(sender)) {
            plugin.msg().send(sender, "command.no-permission");
            return true;
        }
        if (sub.playerOnly() && !(sender instanceof Player)) {
            plugin.msg().send(sender, "command.players-only");
            return true;
        }
        try {
            // The subcommand's own name is stripped, so "/ecos kick Ann" hands Kick just ["Ann"].
            sub.execute(sender, label, args.length == 0 ? new String[0] : Arrays.copyOfRange(args, 1, args.length));
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error in /ecos " + String.join(" ", args), e);
            plugin.msg().send(sender, "command.error");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // At the first position, names of visible, permitted commands that start with the
        // lowercased prefix are offered. Names are compared as registered, without lowercasing
        // them.
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> result = new ArrayList<>();
            for (SubCommand sub : commands) {
                if (sub.hidden() || !sub.allowed(sender)) {
                    continue;
                }
                if (sub.name().startsWith(prefix)) {
                    result.add(sub.name());
                }
                // Aliases are only offered once something has been typed.
                for (String alias : sub.aliases()) {
                    if (!prefix.isEmpty() && alias.startsWith(prefix)) {
                        result.add(alias);
                    }
                }
            }
            return result;
        }
        // Later positions resolve the first argument through find, so aliases work here too. The
        // subcommand gets the arguments after its name, and its options are filtered by the last
        // token, ignoring case.
        SubCommand sub = find(args[0]);
        if (sub == null || !sub.allowed(sender)) {
            return List.of();
        }
        try {
            List<String> options = sub.complete(sender, Arrays.copyOfRange(args, 1, args.length));
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            for (String option : options) {
                // For example, typing "/ecos stop d" with running arenas docks and mill keeps only
                // "docks".
                if (option.toLowerCase(Locale.ROOT).startsWith(last)) {
                    matches.add(option);
                }
            }
            return matches;
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /** "did you mean": the allowed command name closest to {@code input} (≤ 2 edits). */
    private String suggest(CommandSender sender, String input) {
        // "help" is the fallback, and only names at distance below 3 replace it. The strict
        // comparison keeps the earlier registered command on a tie.
        String best = "help";
        int bestDistance = 3;
        for (SubCommand command : commands) {
            if (command.hidden() || !command.allowed(sender)) {
                continue;
            }
            int distance = UiFormat.distance(input.toLowerCase(Locale.ROOT), command.name());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = command.name();
            }
        }
        return best;
    }
}
