// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.scoreboard;

/** Where an objective is shown. */
public enum DisplaySlot { BELOW_NAME, PLAYER_LIST, SIDEBAR }
