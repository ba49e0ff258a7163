// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicks a slot (raw slot -999 is outside the window). */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarButton;
    private final ItemStack current;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarButton, ItemStack current) {
        super(view); this.rawSlot = rawSlot; this.click = click; this.hotbarButton = hotbarButton; this.current = current;
    }

    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public int getHotbarButton() { return hotbarButton; }
    /**
     * This stub returns the stored item even for raw slot -999, while Bukkit returns null for a
     * click outside the window.
     */
    public ItemStack getCurrentItem() { return current; }
    public ItemStack getCursor() { return getWhoClicked().getItemOnCursor(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
