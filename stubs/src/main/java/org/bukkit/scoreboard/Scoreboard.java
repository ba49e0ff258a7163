// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

/** A scoreboard: objectives, scores and teams. */
public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
    Objective registerNewObjective(String name, Criteria criteria, String displayName);
    void resetScores(String entry);
    Team registerNewTeam(String name);
    Team getTeam(String name);
    Set<Team> getTeams();
    Team getEntryTeam(String entry);
}
