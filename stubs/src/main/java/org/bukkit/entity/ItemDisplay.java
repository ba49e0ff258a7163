// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item display. */
public interface ItemDisplay extends Display {
    void setItemStack(ItemStack item);
}
