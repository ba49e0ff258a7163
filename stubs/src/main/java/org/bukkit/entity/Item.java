// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public interface Item extends Entity {
    ItemStack getItemStack();
    void setPickupDelay(int delay);
    void setUnlimitedLifetime(boolean unlimited);
    void setCanMobPickup(boolean canMobPickup);
}
