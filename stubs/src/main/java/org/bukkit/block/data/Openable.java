// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block.data;

/** Block data that can be opened. */
public interface Openable extends BlockData {
    boolean isOpen();
    void setOpen(boolean open);
}
