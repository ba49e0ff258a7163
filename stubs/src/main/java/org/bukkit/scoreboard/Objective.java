// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import net.kyori.adventure.text.Component;

/** A scoreboard objective. */
public interface Objective {
    String getName();
    void displayName(Component name);
    void setDisplayName(String name);
    void setDisplaySlot(DisplaySlot slot);
    void numberFormat(NumberFormat format);
    Score getScore(String entry);
    void unregister();
}
