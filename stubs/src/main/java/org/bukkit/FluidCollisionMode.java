// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

/** How ray traces treat fluids. */
public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
