// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.boss;

/** Colour of a boss bar. */
public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
