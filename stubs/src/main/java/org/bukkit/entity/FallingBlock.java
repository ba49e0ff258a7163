// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

/** A falling block. */
public interface FallingBlock extends Entity {
}
