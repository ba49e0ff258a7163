// Stand-in host: an open inventory window, not the host's own code.
package standin.player;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

/**
 * The top inventory and the player's own. Raw slots number the top first, then the player's 27
 * storage slots and 9 hotbar slots; the crafting view (nothing open) numbers as the game does:
 * 0-4 the grid, 5-8 helmet to boots, 9-35 storage, 36-44 hotbar, 45 off hand. A shift-click moves a
 * stack to the other inventory, in the crafting view between hotbar and storage.
 */
final class ViewImpl implements InventoryView {
    private final PlayerImpl player;
    private final InventoryImpl top;

    ViewImpl(PlayerImpl player, InventoryImpl top) { this.player = player; this.top = top; }

    @Override public InventoryImpl getTopInventory() { return top; }
    @Override public PlayerImpl getPlayer() { return player; }
    boolean crafting() { return top.getType() == InventoryType.CRAFTING; }
    int size() { return crafting() ? 46 : top.getSize() + 36; }

    /** The inventory a raw slot lies in. */
    BaseInventory inventory(int raw) { return raw < top.getSize() ? top : player.getInventory(); }
    /** The slot index a raw slot stands for in {@link #inventory(int)}. */
    int index(int raw) {
        if (raw < top.getSize()) return raw;
        if (crafting()) return raw <= 8 ? PlayerInventoryImpl.HEAD - (raw - 5) : raw == 45 ? PlayerInventoryImpl.OFF_HAND : raw >= 36 ? raw - 36 : raw;
        int r = raw - top.getSize();
        return r < 27 ? r + 9 : r - 27;
    }

    /** A click as the game handles it: the event, then (not cancelled) the cursor and slot change. */
    void click(int raw, ClickType type) {
        if (raw < 0 || raw >= size()) throw new IllegalArgumentException("raw slot out of range 0-" + (size() - 1));
        BaseInventory inv = inventory(raw);
        int i = index(raw);
        InventoryClickEvent event = new InventoryClickEvent(this, raw, type, -1, inv.getItem(i));
        StandInServer.get().callEvent(event);
        if (event.isCancelled()) return;
        ItemStack slot = inv.getItem(i), cursor = player.cursor;
        if (type.isShiftClick()) {
            if (slot == null) return;
            BaseInventory to = crafting() || inv == top ? player.getInventory() : top;
            int from = 0, end = to.storageSize();
            if (to == inv && i < 36) { from = i < 9 ? 9 : 0; end = i < 9 ? 36 : 9; }
            inv.setItem(i, null);
            inv.setItem(i, to.add(slot, from, end));
        } else if (type.isRightClick()) {
            if (cursor == null && slot != null) {
                int half = (slot.getAmount() + 1) / 2;
                player.cursor = slot.clone();
                player.cursor.setAmount(half);
                slot.setAmount(slot.getAmount() - half);
                if (slot.getAmount() == 0) inv.setItem(i, null);
            } else if (cursor != null && (slot == null || slot.isSimilar(cursor) && slot.getAmount() < BaseInventory.MAX_STACK)) {
                ItemStack one = cursor.clone();
                one.setAmount(slot == null ? 1 : slot.getAmount() + 1);
                inv.setItem(i, one);
                cursor.setAmount(cursor.getAmount() - 1);
                if (cursor.getAmount() == 0) player.cursor = null;
            } else {
                swap(inv, i);
            }
        } else if (cursor != null && slot != null && slot.isSimilar(cursor)) {
            int moved = Math.min(cursor.getAmount(), BaseInventory.MAX_STACK - slot.getAmount());
            slot.setAmount(slot.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            if (cursor.getAmount() == 0) player.cursor = null;
        } else {
            swap(inv, i);
        }
    }

    private void swap(BaseInventory inv, int i) {
        ItemStack slot = inv.getItem(i);
        inv.setItem(i, player.cursor);
        player.cursor = slot;
    }
}
