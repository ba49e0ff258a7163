// Stand-in host: the command map, not the host's own code.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;

/** The commands of plugin.yml by label (also {@code plugin:label}), with their permission and usage. */
final class Commands {
    private record Entry(Plugin plugin, PluginCommand command, String permission, String usage) {
        boolean allows(CommandSender sender) { return permission == null || sender.hasPermission(permission); }
    }

    private final Map<String, Entry> byLabel = new ConcurrentHashMap<>();

    /** Registers the {@code commands:} section of a plugin.yml. */
    void register(Plugin plugin, Map<?, ?> commands) {
        if (commands == null) return;
        commands.forEach((name, value) -> {
            // Only the permission and usage keys are read, so a command is found only by its name
            // or plugin:name; Bukkit also registers the section's aliases.
            Map<?, ?> props = value instanceof Map<?, ?> m ? m : Map.of();
            String label = String.valueOf(name).toLowerCase(Locale.ROOT);
            Entry entry = new Entry(plugin, new PluginCommand(label, plugin),
                    props.get("permission") == null ? null : String.valueOf(props.get("permission")),
                    props.get("usage") == null ? "" : String.valueOf(props.get("usage")));
            byLabel.putIfAbsent(label, entry);
            byLabel.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + label, entry);
        });
    }

    PluginCommand get(String label) {
        Entry e = byLabel.get(label.toLowerCase(Locale.ROOT));
        return e == null ? null : e.command;
    }

    /** Runs a command line (no leading slash); false if no command has its label. */
    boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        if (words.length == 0) return false;
        String label = words[0].toLowerCase(Locale.ROOT);
        Entry e = byLabel.get(label);
        if (e == null) return false;
        PluginCommand command = e.command;
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!e.allows(sender)) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        try {
            if (!e.plugin.isEnabled()) {
                throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                        + StandInServer.fullName(e.plugin) + " - plugin is disabled.");
            }
            if (!command.getExecutor().onCommand(sender, command, label, args) && !e.usage.isEmpty()) {
                for (String usage : e.usage.replace("<command>", label).split("\n")) sender.sendMessage(usage);
            }
        } catch (Throwable ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + StandInServer.fullName(e.plugin), ex);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /**
     * The tab completions of a partial command line (no leading slash): the labels the sender may use
     * while the first word is typed, then what the command's tab completer (else its executor) offers.
     */
    List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        if (words.length == 1) {
            return byLabel.entrySet().stream().filter(e -> e.getKey().startsWith(label) && e.getValue().allows(sender))
                    .map(Map.Entry::getKey).sorted().toList();
        }
        Entry e = byLabel.get(label);
        if (e == null || !e.allows(sender)) return List.of();
        TabCompleter completer = e.command.getTabCompleter() != null ? e.command.getTabCompleter()
                : e.command.getExecutor() instanceof TabCompleter t ? t : null;
        List<String> out = completer == null ? null : completer.onTabComplete(sender, e.command, label, Arrays.copyOfRange(words, 1, words.length));
        // A missing completer or a null result gives no completions here, where Bukkit's default
        // offers the online players' names that start with the last word.
        return out == null ? List.of() : out;
    }
}
