// Stand-in host: a player's inventory, not the host's own code.
package standin.player;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * 41 slots: 0-35 storage (0-8 the hotbar), 36-39 armour from boots to helmet, 40 the off hand.
 * It is also the player's equipment.
 */
final class PlayerInventoryImpl extends BaseInventory implements PlayerInventory, EntityEquipment {
    static final int BOOTS = 36, LEGS = 37, CHEST = 38, HEAD = 39, OFF_HAND = 40;
    private final PlayerImpl owner;
    int held;

    PlayerInventoryImpl(PlayerImpl owner) { super(41); this.owner = owner; }

    @Override int storageSize() { return 36; }
    @Override public InventoryType getType() { return InventoryType.PLAYER; }
    @Override public InventoryHolder getHolder() { return owner; }

    /** The slot's stack, an air stack when empty (as the hand and armour getters return). */
    private ItemStack orAir(int slot) { return slots[slot] == null ? new ItemStack(Material.AIR) : slots[slot]; }
    int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
            default -> throw new IllegalArgumentException("Not a player slot: " + slot);
        };
    }

    @Override public ItemStack[] getArmorContents() {
        ItemStack[] all = getContents();
        return new ItemStack[] {all[BOOTS], all[LEGS], all[CHEST], all[HEAD]};
    }
    @Override public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < items.length ? items[i] : null);
    }
    @Override public ItemStack getHelmet() { return slots[HEAD]; }
    @Override public void setHelmet(ItemStack item) { setItem(HEAD, item); }
    @Override public ItemStack getChestplate() { return slots[CHEST]; }
    @Override public void setChestplate(ItemStack item) { setItem(CHEST, item); }
    @Override public ItemStack getLeggings() { return slots[LEGS]; }
    @Override public ItemStack getBoots() { return slots[BOOTS]; }
    @Override public ItemStack getItemInMainHand() { return orAir(held); }
    @Override public ItemStack getItemInOffHand() { return orAir(OFF_HAND); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slotOf(slot), item); }
    /**
     * The silent flag is ignored in this stub; Bukkit uses it to set the item without playing the
     * equip sound.
     */
    @Override public void setItem(EquipmentSlot slot, ItemStack item, boolean silent) { setItem(slot, item); }
    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
