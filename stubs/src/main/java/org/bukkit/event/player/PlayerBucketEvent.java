// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player uses a bucket on a block. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    private final Block block;
    private final Block blockClicked;

    public PlayerBucketEvent(Player who, Block block, Block blockClicked) { super(who); this.block = block; this.blockClicked = blockClicked; }

    public Block getBlock() { return block; }
    public Block getBlockClicked() { return blockClicked; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
