// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.plugin;

/** Priority of a registered service. */
public enum ServicePriority { Lowest, Low, Normal, High, Highest }
