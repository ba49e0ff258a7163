// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.util;

import java.util.Collection;

/** The collision shape of a block, as boxes. */
public interface VoxelShape {
    Collection<BoundingBox> getBoundingBoxes();
    boolean overlaps(BoundingBox other);
}
