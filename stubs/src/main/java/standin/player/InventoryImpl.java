// Stand-in host: an inventory made with createInventory, not the host's own code.
package standin.player;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;

/** A chest-like inventory with a holder and a title (also a player's crafting grid). */
public final class InventoryImpl extends BaseInventory {
    private final InventoryHolder holder;
    private final String title;
    private final InventoryType type;

    public InventoryImpl(InventoryHolder holder, int size, String title) { this(holder, size, title, InventoryType.CHEST); }
    InventoryImpl(InventoryHolder holder, int size, String title, InventoryType type) {
        super(size);
        this.holder = holder; this.title = title == null ? "Chest" : title; this.type = type;
    }

    String title() { return title; }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
}
