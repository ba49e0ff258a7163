// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/** Extra data of an item: name, lore, flags, persistent data. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {
    Component displayName();
    void displayName(Component name);
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    void lore(List<? extends Component> lore);
    void setLore(List<String> lore);
    void addItemFlags(ItemFlag... flags);
    void setUnbreakable(boolean unbreakable);
    void setEnchantmentGlintOverride(Boolean override);
    ItemMeta clone();
}
