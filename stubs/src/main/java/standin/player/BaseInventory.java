// Stand-in host: the slots shared by every inventory, not the host's own code.
package standin.player;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** An array of slots; empty slots hold null, and stored stacks are copies of what was set. */
abstract class BaseInventory implements Inventory {
    static final int MAX_STACK = 64;
    final ItemStack[] slots;

    BaseInventory(int size) { slots = new ItemStack[size]; }

    /** How many leading slots addItem and the storage contents use. */
    int storageSize() { return slots.length; }

    @Override public int getSize() { return slots.length; }
    @Override public ItemStack getItem(int index) { return slots[index]; }
    @Override public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }
    /** Fills similar stacks up to 64, then empty slots; returns what did not fit by argument index. */
    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = add(items[i]);
            if (rest != null) left.put(i, rest);
        }
        return left;
    }
    /** Adds one stack to the storage; the part that did not fit, or null. */
    ItemStack add(ItemStack item) { return add(item, 0, storageSize()); }
    /** Adds one stack to slots from (inclusive) to end (exclusive). */
    ItemStack add(ItemStack item, int from, int end) {
        if (item == null || item.getType().isAir()) return null;
        int amount = item.getAmount();
        for (int pass = 0; pass < 2 && amount > 0; pass++) {
            for (int i = from; i < end && amount > 0; i++) {
                ItemStack s = slots[i];
                if (pass == 0 ? s == null || !s.isSimilar(item) : s != null) continue;
                if (s == null) { s = item.clone(); s.setAmount(0); slots[i] = s; }
                // Every stack here is capped at 64. The server instead caps each stack at its
                // item's own maximum, so unstackable tools stay at 1 there and items such as ender
                // pearls stop at 16.
                int moved = Math.min(amount, MAX_STACK - s.getAmount());
                s.setAmount(s.getAmount() + moved);
                amount -= moved;
            }
        }
        if (amount <= 0) return null;
        ItemStack rest = item.clone();
        rest.setAmount(amount);
        return rest;
    }
    @Override public ItemStack[] getContents() { return copy(slots.length); }
    @Override public ItemStack[] getStorageContents() { return copy(storageSize()); }
    @Override public void setStorageContents(ItemStack[] items) {
        for (int i = 0; i < storageSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }
    @Override public void clear() { Arrays.fill(slots, null); }

    private ItemStack[] copy(int n) {
        ItemStack[] out = new ItemStack[n];
        for (int i = 0; i < n; i++) out[i] = slots[i] == null ? null : slots[i].clone();
        return out;
    }
}
