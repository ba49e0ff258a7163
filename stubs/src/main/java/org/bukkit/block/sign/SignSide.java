// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

/** The text of one side of a sign. */
public interface SignSide {
    Component line(int index);
    void line(int index, Component line);
    String getLine(int index);
    void setLine(int index, String line);
}
