// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.inventory.EquipmentSlot;

/** Paper: a player swings the arm of a hand; shares PlayerAnimationEvent's handlers. */
public class PlayerArmSwingEvent extends PlayerAnimationEvent {
    private final EquipmentSlot hand;

    public PlayerArmSwingEvent(Player player, EquipmentSlot hand) {
        super(player, hand == EquipmentSlot.OFF_HAND ? PlayerAnimationType.OFF_ARM_SWING : PlayerAnimationType.ARM_SWING);
        this.hand = hand;
    }

    public EquipmentSlot getHand() { return hand; }
}
