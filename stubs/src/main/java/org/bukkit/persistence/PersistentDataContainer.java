// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.persistence;

import io.papermc.paper.persistence.PersistentDataContainerView;

import org.bukkit.NamespacedKey;

/** Custom data stored on an item, entity, chunk or world. */
public interface PersistentDataContainer extends PersistentDataContainerView {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
}
