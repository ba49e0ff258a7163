// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A tree or huge mushroom grows. */
public class StructureGrowEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final Location location;
    private final List<BlockState> blocks;

    /**
     * Takes only the location and blocks, while Bukkit's constructor also takes the tree type, the
     * bonemeal flag and the player.
     */
    public StructureGrowEvent(Location location, List<BlockState> blocks) { this.location = location; this.blocks = blocks; }

    public Location getLocation() { return location; }
    public List<BlockState> getBlocks() { return blocks; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
