// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block.data;

/** Block data that can be powered. */
public interface Powerable extends BlockData {
    boolean isPowered();
    void setPowered(boolean powered);
}
