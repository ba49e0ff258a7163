/*
 * Contract that extends EcosService with player-facing Ui work: timed action-bar text ranked by
 * priority, per-player refresh, party lookup by UUID, binding arena signs, and opening menus.
 */
package com.jaldevik.ecos.ui;

import com.jaldevik.ecos.EcosService;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Контракт службы Ui. */
public interface UiService extends EcosService {
    void actionBar(Player player, ActionPriority priority, Component component, int ticks);

    void refresh(Player player);

    List<UUID> partyOf(UUID player);

    boolean registerSign(Block block, String arenaId);

    void openMainMenu(Player player);

    void openStatsMenu(Player player, UUID target, String name);
}
