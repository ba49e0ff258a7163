// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.event.player;

/** A player animation. */
public enum PlayerAnimationType { ARM_SWING, OFF_ARM_SWING }
