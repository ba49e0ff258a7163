// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

/** Meta of dyeable leather armour. */
public interface LeatherArmorMeta extends ItemMeta {
    void setColor(Color color);
}
