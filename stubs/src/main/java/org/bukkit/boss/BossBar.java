// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

/** A (Spigot) boss bar shown to players. */
public interface BossBar {
    void setTitle(String title);
    void setColor(BarColor color);
    void setStyle(BarStyle style);
    void addFlag(BarFlag flag);
    void removeFlag(BarFlag flag);
    void setProgress(double progress);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
    void setVisible(boolean visible);
}
