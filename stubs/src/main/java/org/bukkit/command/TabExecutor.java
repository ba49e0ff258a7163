// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.command;

/** Both a {@link CommandExecutor} and a {@link TabCompleter}. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
