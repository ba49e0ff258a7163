// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

/** An experience orb. */
public interface ExperienceOrb extends Entity {
}
