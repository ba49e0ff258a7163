// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.scoreboard;

/** An entry's score on an objective. */
public interface Score {
    void setScore(int score);
}
