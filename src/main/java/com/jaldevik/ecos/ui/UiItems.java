package com.jaldevik.ecos.ui;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.ui.menu.Menu;
import com.jaldevik.ecos.util.Msg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The hotbar item kits. Items are PDC-tagged (an item is ours iff the tag says so);
 * {@link #kitFor} decides which kit a player should carry and {@link #sync} gives or strips it.
 */
final class UiItems {

  /** Action tags stored on kit items. */
  static final String SELECTOR = "selector";

  static final String GUIDE = "guide";
  static final String READY = "ready";
  static final String LEAVE = "leave";
  static final String FOLLOW = "follow";
  static final String CYCLE = "cycle";
  static final String ROUTES = "routes";

  private final EcosPlugin plugin;
  private final NamespacedKey key;

  /** The kit each player was given — sync is a no-op when the wanted kit already matches. */
  private final Map<UUID, Kit> given = new HashMap<>();

  UiItems(EcosPlugin plugin) {
    this.plugin = plugin;
    this.key = new NamespacedKey(plugin, "ui-item");
  }

  NamespacedKey key() {
    return key;
  }

  /** The action tag of one stack, or null for null, untagged or meta-less stacks. */
  String actionOf(ItemStack stack) {
    if (stack == null || !stack.hasItemMeta()) {
      return null;
    }
    ItemMeta meta = stack.getItemMeta();
    return meta == null ? null : meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
  }

  /** The kit a player can carry. */
  enum Kit {
    NONE,
    LOBBY,
    SPECTATOR,
    PLAN
  }

  /**
   * The kit a player's current state demands: spectators get the spectator kit, waiting players in
   * a waiting or starting game the lobby kit, and playing heist players in a round intro after the
   * first round the plan kit.
   */
  static Kit kitFor(Game game, Participant player) {
    if (game == null || player == null) {
      return Kit.NONE;
    }
    if (player.state() == ParticipantState.SPECTATING) {
      return Kit.SPECTATOR;
    }
    GameState now = game.state();
    if ((now == GameState.WAITING || now == GameState.STARTING)
        && player.state() == ParticipantState.WAITING) {
      return Kit.LOBBY;
    }
    // Never in round 1. The plan kit only appears between later rounds of the "heist" mode.
    if (now == GameState.ROUND_INTRO
        && game.round() > 1
        && "heist".equals(game.modeId())
        && player.state() == ParticipantState.PLAYING) {
      return Kit.PLAN;
    }
    return Kit.NONE;
  }

  /** Give or strip so the player's inventory matches {@link #kitFor}. */
  void sync(Player player, Game game, Participant member) {
    Kit want = kitFor(game, member);
    // Skips the call when the wanted kit matches the recorded one, even if the player moved the
    // items around.
    if (want == given.getOrDefault(player.getUniqueId(), Kit.NONE)) {
      return;
    }
    // The old kit is always stripped first, so a switch between kits leaves none of the previous
    // items.
    removeTagged(player);
    if (want == Kit.LOBBY) {
      giveLobby(player, game);
    }
    if (want == Kit.SPECTATOR) {
      giveSpectator(player);
    }
    if (want == Kit.PLAN) {
      givePlan(player);
    }
    if (want == Kit.NONE) {
      given.remove(player.getUniqueId());
    } else {
      given.put(player.getUniqueId(), want);
    }
  }

  /** Drop the bookkeeping for the player and strip their kit items. */
  void forget(Player player) {
    // Strips the items only when a kit was recorded for the player.
    if (player != null && given.remove(player.getUniqueId()) != null) {
      removeTagged(player);
    }
  }

  /** The kit a player was last given. */
  Kit kitOf(UUID player) {
    return given.getOrDefault(player, Kit.NONE);
  }

  void giveLobby(Player player, Game game) {
    PlayerInventory inv = player.getInventory();
    inv.setItem(0, item(player, Material.COMPASS, "item.selector", SELECTOR));
    inv.setItem(2, item(player, Material.BOOK, "item.guide", GUIDE));
    inv.setItem(4, item(player, Material.GRAY_DYE, "item.ready", READY));
    inv.setItem(8, item(player, Material.RED_BED, "item.leave", LEAVE));
  }

  void giveSpectator(Player player) {
    PlayerInventory inv = player.getInventory();
    inv.setItem(0, item(player, Material.COMPASS, "item.follow", FOLLOW));
    inv.setItem(1, item(player, Material.ECHO_SHARD, "item.cycle", CYCLE));
    inv.setItem(4, item(player, Material.SPYGLASS, "item.routes", ROUTES));
    inv.setItem(8, item(player, Material.RED_BED, "item.leave", LEAVE));
  }

  /**
   * Puts the plan-ready button into the first empty hotbar slot of a fixed order and selects that
   * slot. Occupied slots are never overwritten.
   */
  void givePlan(Player player) {
    PlayerInventory inv = player.getInventory();
    // Tried from the centre of the hotbar outward.
    for (int slot : new int[] {4, 5, 3, 6, 2, 1, 0}) {
      ItemStack at = inv.getItem(slot);
      if (at == null || at.getType().isAir()) {
        inv.setItem(slot, item(player, Material.LIME_DYE, "item.plan-ready", READY));
        inv.setHeldItemSlot(slot);
        return;
      }
    }
    // no empty slot: nothing is given
  }

  /** Strip every item we own — foreign stacks are never touched. */
  void removeTagged(Player player) {
    PlayerInventory inv = player.getInventory();
    ItemStack[] contents = inv.getContents();
    for (int slot = 0; slot < contents.length; slot++) {
      // Any stack carrying our tag is removed, whichever kit it came from.
      if (actionOf(contents[slot]) != null) {
        inv.setItem(slot, null);
      }
    }
    // a tagged item held on the cursor goes too
    if (actionOf(player.getItemOnCursor()) != null) {
      player.setItemOnCursor(null);
    }
  }

  /** A kit item built through {@link Menu#item}, with name and lore from the messages and the action tag. */
  ItemStack item(Player viewer, Material type, String path, String action) {
    ItemStack stack = Menu.item(
        type,
        Msg.color(plugin.msg().raw(viewer, path + ".name")),
        Menu.lore(plugin.msg().list(viewer, path + ".lore")));
    ItemMeta meta = stack.getItemMeta();
    // This tag is what actionOf reads. The lobby and plan kits both use READY.
    meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, action);
    stack.setItemMeta(meta);
    return stack;
  }

  /** The action tags a kit contains. */
  static List<String> actions(Kit kit) {
    // Exhaustive over Kit, so adding a kit fails to compile until its actions are listed.
    return switch (kit) {
      case LOBBY -> List.of(SELECTOR, GUIDE, READY, LEAVE);
      case SPECTATOR -> List.of(FOLLOW, CYCLE, ROUTES, LEAVE);
      case PLAN -> List.of(READY);
      case NONE -> List.of();
    };
  }
}
