// Stand-in host: a dropped item, not the host's own code.
package standin.world;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item on the ground; nothing picks it up in the stand-in. */
final class ItemImpl extends EntityImpl implements Item {
    private final ItemStack stack;
    private int pickupDelay = 10;
    private boolean unlimitedLifetime;
    private boolean mobPickup = true;

    ItemImpl(WorldImpl world, Location at, ItemStack stack) {
        super(world, at, EntityType.ITEM);
        this.stack = stack.clone();
    }

    @Override public ItemStack getItemStack() { return stack.clone(); }
    /**
     * The delay is only stored, since nothing picks items up here; on a server it counts down, in
     * ticks, before the item can be picked up.
     */
    @Override public void setPickupDelay(int delay) { pickupDelay = delay; }
    @Override public void setUnlimitedLifetime(boolean unlimited) { unlimitedLifetime = unlimited; }
    @Override public void setCanMobPickup(boolean canMobPickup) { mobPickup = canMobPickup; }
}
