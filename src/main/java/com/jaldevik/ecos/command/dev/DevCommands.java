/*
 * Dispatches /ecos dev subcommands to the modules built by DevRegistry and supplies the out helper
 * that every module uses to print ECOSDEV key=value lines. While the plugin reports dev commands
 * disabled, execute only sends the disabled message and complete returns nothing. Otherwise both
 * look up the module by its lowercased first argument and pass it the remaining arguments. A
 * module's RuntimeException is logged and echoed back to the sender as an error line.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.command.SubCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;

public final class DevCommands implements SubCommand {

    private final EcosPlugin plugin;
    /**
     * Keys are lowercased module names in registry order, which is also the order of the help
     * listing; a second module with the same name replaces the first one's value but keeps its
     * position.
     */
    private final Map<String, DevCommand> modules = new LinkedHashMap<>();

    public DevCommands(EcosPlugin plugin) {
        this.plugin = plugin;
        for (DevCommand command : DevRegistry.all(plugin)) {
            modules.put(command.module().toLowerCase(Locale.ROOT), command);
        }
    }

    /**
     * Writes one machine-readable dev line: {@code ECOSDEV key=value key=value ...}.
     * Sent to {@code sender} and, unless the sender is a console, also to the server log.
     * Empty values and values containing spaces are quoted.
     */
    public static void out(CommandSender sender, Object... fields) {
        StringBuilder line = new StringBuilder("ECOSDEV");
        // Arguments are read as key, value pairs and an odd trailing key is dropped, so out(s,
        // "a", 1, "b") prints ECOSDEV a=1; double quotes become apostrophes only in values that
        // get quoted.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            String value = String.valueOf(fields[i + 1]);
            if (value.isEmpty() || value.indexOf(' ') >= 0) value = "\"" + value.replace("\"", "'") + "\"";
            line.append(' ').append(fields[i]).append('=').append(value);
        }
        sender.sendMessage(line.toString());
        // Lines sent to a console or remote console are not copied to the plugin log; lines for
        // every other sender are.
        if (!(sender instanceof ConsoleCommandSender) && !(sender instanceof RemoteConsoleCommandSender)) {
            EcosPlugin.getPlugin(EcosPlugin.class).getLogger().info(line.toString());
        }
    }

    @Override public String name() { return "dev"; }
    @Override public String permission() { return "ecos.admin.dev"; }
    @Override public boolean hidden() { return !plugin.devCommandsEnabled(); }
    @Override public String usage() { return "dev <module> ..."; }

    @Override
    public void execute(CommandSender sender, String label, String[] args) {
        if (!plugin.devCommandsEnabled()) {
            plugin.msg().send(sender, "dev.disabled");
            return;
        }
        // Lookup is case-insensitive; no arguments or an unknown name falls through to the help
        // listing.
        DevCommand target = args.length == 0 ? null : modules.get(args[0].toLowerCase(Locale.ROOT));
        if (target == null) {
            sender.sendMessage("/ecos dev <module>: " + String.join(", ", modules.keySet()));
            for (DevCommand command : modules.values()) {
                for (String line : command.usage()) sender.sendMessage("  /ecos dev " + line + "  (" + command.owner() + ")");
            }
            return;
        }
        try {
            // Drops the module word, so the arguments game state a1 reach the module as state a1.
            target.run(sender, Arrays.copyOfRange(args, 1, args.length));
        } catch (RuntimeException ex) {
            // Report the failure to the log and to the sender.
            plugin.getLogger().log(Level.SEVERE, "Error in /ecos dev " + String.join(" ", args), ex);
            DevCommands.out(sender, "module", target.module(), "error", ex.toString());
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        if (!plugin.devCommandsEnabled()) return List.of();
        if (args.length <= 1) return new ArrayList<>(modules.keySet());
        DevCommand target = modules.get(args[0].toLowerCase(Locale.ROOT));
        return target == null ? List.of() : target.complete(sender, Arrays.copyOfRange(args, 1, args.length));
    }
}
