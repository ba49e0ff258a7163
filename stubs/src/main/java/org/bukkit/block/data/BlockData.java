// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.SoundGroup;

/** The full state of a block: type and properties. */
public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    SoundGroup getSoundGroup();
    boolean matches(BlockData data);
    BlockData clone();
}
