// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open inventory window: top inventory and the player's. */
public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
}
