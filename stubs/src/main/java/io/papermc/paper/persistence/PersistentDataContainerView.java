// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package io.papermc.paper.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

/** Read access to persistent data. */
public interface PersistentDataContainerView {
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    boolean has(NamespacedKey key);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    Set<NamespacedKey> getKeys();
}
