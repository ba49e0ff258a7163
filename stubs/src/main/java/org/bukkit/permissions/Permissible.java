// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible {
    boolean hasPermission(String name);
}
