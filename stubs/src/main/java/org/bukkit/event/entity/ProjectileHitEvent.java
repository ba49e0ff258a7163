// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A projectile hits a block or an entity. */
public class ProjectileHitEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final Block hitBlock;

    /**
     * This stub takes no hit entity or hit face, unlike Bukkit, which also offers getHitEntity and
     * getHitBlockFace.
     */
    public ProjectileHitEvent(Projectile projectile, Block hitBlock) { super(projectile); this.hitBlock = hitBlock; }

    @Override public Projectile getEntity() { return (Projectile) entity; }
    public Block getHitBlock() { return hitBlock; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
