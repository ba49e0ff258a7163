// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

/** A spectral arrow. */
public interface SpectralArrow extends AbstractArrow {
}
