/*
 * Forwards each uncancelled Paper arm swing to a consumer set through target, with the boolean
 * true only for an off-hand swing and false for the main hand. Until target is called, or after it
 * is given null, swings are dropped.
 */
package com.jaldevik.ecos.platform.paper.record;

import com.jaldevik.ecos.record.SwingHook;

import io.papermc.paper.event.player.PlayerArmSwingEvent;

import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Forwards Paper arm swings to the target; the flag is true for the off hand.
 */
public final class PaperSwingListener implements SwingHook {

    /**
     * Replaced by each call to target; only the latest consumer receives later swings.
     */
    private BiConsumer<Player, Boolean> swing;

    public PaperSwingListener(JavaPlugin plugin) { }

    @Override
    public void target(BiConsumer<Player, Boolean> swing) {
        this.swing = swing;
    }

    /**
     * Monitor priority together with ignoreCancelled means only swings that other listeners left
     * uncancelled reach the consumer.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwing(PlayerArmSwingEvent event) {
        if (swing != null) swing.accept(event.getPlayer(), event.getHand() == EquipmentSlot.OFF_HAND);
    }
}
