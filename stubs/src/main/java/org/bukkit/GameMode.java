// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

/** A player's game mode. */
public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
