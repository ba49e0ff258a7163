// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.persistence;

/** Something that carries a {@link PersistentDataContainer}. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
