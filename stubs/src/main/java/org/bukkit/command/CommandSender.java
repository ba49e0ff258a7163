// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Something that can run commands and receive messages. */
public interface CommandSender extends Audience, Permissible {
    String getName();
    void sendMessage(String message);
}
