// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;

/** Entity spawning in a region. */
public interface RegionAccessor {
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
}
