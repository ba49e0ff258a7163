// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block.data;

/** Block data that can be lit. */
public interface Lightable extends BlockData {
    boolean isLit();
    void setLit(boolean lit);
}
