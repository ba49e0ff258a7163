// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

import net.kyori.adventure.text.Component;

/** Something with a custom name (Paper: Component, Spigot: legacy text). */
public interface Nameable {
    Component customName();
    void customName(Component name);
    String getCustomName();
    void setCustomName(String name);
}
