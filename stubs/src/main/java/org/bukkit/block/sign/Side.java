// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block.sign;

/** A side of a sign. */
public enum Side { FRONT, BACK }
