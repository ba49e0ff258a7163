// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.scoreboard;

/** What an objective tracks. */
public interface Criteria {
    Criteria DUMMY = () -> "dummy";

    String getName();
}
