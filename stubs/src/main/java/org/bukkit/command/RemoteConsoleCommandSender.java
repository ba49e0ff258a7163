// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.command;

/** A remote (RCON) console. */
public interface RemoteConsoleCommandSender extends CommandSender {
}
