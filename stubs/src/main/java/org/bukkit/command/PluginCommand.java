// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command declared by a plug-in, with its executor and tab completer. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * This constructor is public here, while in Bukkit it is protected and the server builds these
     * commands.
     */
    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; this.executor = owner; }

    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owner : executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
