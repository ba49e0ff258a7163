// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.inventory;

/** The equipment of a living entity. */
public interface EntityEquipment {
    ItemStack getItemInMainHand();
    void setItem(EquipmentSlot slot, ItemStack item);
    void setItem(EquipmentSlot slot, ItemStack item, boolean silent);
}
